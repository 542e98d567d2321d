package com.zaltevo.app;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class ResultMapper implements Function1 {
    public final int classId;

    public ResultMapper(int classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object match) {
        // Only 0 maps //!BIND matches to their names; any other classId maps to null.
        switch (this.classId) {
            case 0:
                return AnimeUpscaleEffect.bindingName((MatchResult) match);
            default:
                return null;
        }
    }
}
