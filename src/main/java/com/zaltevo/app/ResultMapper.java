package com.zaltevo.app;

import h1.g_2;
import p1.l_2;
import x1.d_2;
import y1.m_2;

public final class ResultMapper implements l_2 {
    public final int classId;

    public ResultMapper(int classId) {
        this.classId = classId;
    }

    @Override // p1.l_2
    public final Object b(Object p0) {
        // Only 0 maps shader sources; every other classId takes the default branch.
        switch (this.classId) {
            case 0:
                return AnimeUpscaleEffect.mapShaderSource((d_2) p0);
            default:
                g_2 element = (g_2) p0;
                // Elements that are not m_2 map to null rather than throwing.
                if (element instanceof m_2) {
                    return (m_2) element;
                }
                return null;
        }
    }
}
