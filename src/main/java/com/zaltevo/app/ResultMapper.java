package com.zaltevo.app;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class ResultMapper implements Function1 {
    public final int classId;

    public ResultMapper(int classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p0) {
        // Only 0 maps shader sources; any other classId maps to null.
        switch (this.classId) {
            case 0:
                return AnimeUpscaleEffect.mapShaderSource((MatchResult) p0);
            default:
                return null;
        }
    }
}
