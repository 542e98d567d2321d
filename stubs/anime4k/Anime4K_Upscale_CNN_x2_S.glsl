// Stand-in for the Anime4K_Upscale_CNN_x2_S model, which no registry serves: a plain sharpened
// 2x upscale in the same format (five DESC passes, the first binding only MAIN, the last
// binding MAIN and the fourth pass's output, each defining vec4 hook()).

//!DESC Stand-in (Detail)
//!HOOK MAIN
//!BIND MAIN
//!SAVE DETAIL
vec4 hook() {
    vec4 blur = (MAIN_texOff(vec2(-1.0, 0.0)) + MAIN_texOff(vec2(1.0, 0.0)) +
                 MAIN_texOff(vec2(0.0, -1.0)) + MAIN_texOff(vec2(0.0, 1.0))) * 0.25;
    return MAIN_tex(MAIN_pos) - blur;
}

//!DESC Stand-in (Smooth)
//!HOOK MAIN
//!BIND DETAIL
//!SAVE SMOOTH
vec4 hook() {
    return DETAIL_tex(DETAIL_pos) * 0.5 +
           (DETAIL_texOff(vec2(-1.0, 0.0)) + DETAIL_texOff(vec2(1.0, 0.0))) * 0.25;
}

//!DESC Stand-in (Strength)
//!HOOK MAIN
//!BIND SMOOTH
//!SAVE STRONG
vec4 hook() {
    return SMOOTH_tex(SMOOTH_pos) * 0.6;
}

//!DESC Stand-in (Limit)
//!HOOK MAIN
//!BIND STRONG
//!SAVE LIMITED
vec4 hook() {
    return clamp(STRONG_tex(STRONG_pos), vec4(-0.2), vec4(0.2));
}

//!DESC Stand-in (Upscale)
//!HOOK MAIN
//!BIND MAIN
//!BIND LIMITED
//!WIDTH MAIN.w 2 *
//!HEIGHT MAIN.h 2 *
vec4 hook() {
    return vec4(MAIN_tex(MAIN_pos).rgb + LIMITED_tex(LIMITED_pos).rgb, 1.0);
}
