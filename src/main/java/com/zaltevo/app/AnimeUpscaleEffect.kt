/*
 * Upscales SDR video frames on the GPU as a Media3 effect by running a five-pass shader network
 * read from an app asset. toGlShaderProgram splits the asset into passes, wraps each pass in a
 * generated GLSL ES 3 fragment shader and returns a shader program that compiles them once.
 * configure sizes the render targets and picks the output size, and drawFrame chains the passes
 * and scales the doubled result into the output framebuffer. configure must run before drawFrame,
 * because the passes read the targets and uniforms it sets.
 */
package com.zaltevo.app

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.SystemClock
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.BaseGlShaderProgram
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Upscales the already decoded frame with the Anime4K model. */
class AnimeUpscaleEffect(private val target: String = "auto") : GlEffect {
    /**
     * Written in configure on the GL thread and volatile so other threads can read the chosen
     * output size.
     */
    @Volatile var outputWidth = 0
        private set
    @Volatile var outputHeight = 0
        private set
    /**
     * Incremented only after a drawFrame call finishes without error.
     */
    @Volatile var frames = 0L
        private set
    /**
     * Time of that last successful frame from SystemClock.elapsedRealtime, in milliseconds since
     * boot.
     */
    @Volatile var lastFrameAt = 0L
        private set

    /**
     * Always false, so the passes run even when the chosen scale factor ends up at 1.
     */
    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = false

    override fun getDurationAfterEffectApplied(durationUs: Long): Long = durationUs

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        // The passes are built for SDR input, so an HDR pipeline is refused before anything is
        // read or compiled.
        if (useHdr) throw VideoFrameProcessingException("The SDR Anime4K model does not process HDR")
        // Each pass starts at a "//!DESC " marker, and the text before the first marker is
        // dropped. The pass keeps its BIND names in file order, which decides its texture units.
        // Its body is everything after the DESC line with all remaining "//!" directive lines
        // removed.
        val passes = context.assets.open("anime4k/Anime4K_Upscale_CNN_x2_S.glsl")
            .bufferedReader().use { it.readText() }
            .split("//!DESC ").drop(1).map { block ->
                val bindings = Regex("//!BIND\\s+(\\S+)").findAll(block)
                    .map { bindingName(it) }.toList()
                ModelPass(bindings, block.substringAfter('\n').lines()
                    .filterNot { it.startsWith("//!") }.joinToString("\n"))
            }
        // drawFrame indexes exactly five programs and feeds the raw input to pass 0, so any other
        // layout of the asset is rejected here.
        require(passes.size == 5 && passes[0].bindings == listOf("MAIN")) { "Unexpected Anime4K model" }
        return object : BaseGlShaderProgram(false, 1) {
            private val programs = mutableListOf<GlProgram>()
            /**
             * Indices 0 and 1 are input-sized ping-pong targets for passes 0 to 3. Index 2 holds
             * the doubled output of pass 4.
             */
            private val textures = IntArray(3)
            private val fbos = IntArray(3)
            private var copy: GlProgram? = null
            private var width = 0
            private var height = 0

            init {
                runCatchingGl {
                    // The generated shaders declare "#version 300 es", so they cannot compile on
                    // an ES 2 context.
                    if (GlUtil.getContextMajorVersion() < 3L) throw IllegalArgumentException("Anime4K requires OpenGL ES 3")
                    passes.forEach { pass ->
                        GlProgram(VERTEX, pass.fragment()).apply {
                            setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
                            programs += this
                        }
                    }
                    copy = GlProgram(VERTEX, COPY).apply { setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE) }
                }.onFailure { error ->
                    programs.forEach { runCatching { it.delete() } }
                    throw VideoFrameProcessingException(error)
                }
            }

            override fun configure(inputWidth: Int, inputHeight: Int): Size {
                runCatchingGl {
                    // Frees targets from any earlier configure call before new ones are made at
                    // the new size.
                    deleteTargets()
                    width = inputWidth; height = inputHeight
                    val intermediateWidth = inputWidth * 2; val intermediateHeight = inputHeight * 2
                    val maxTexture = IntArray(1); GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexture, 0)
                    if (intermediateWidth > maxTexture[0] || intermediateHeight > maxTexture[0]) {
                        throw IllegalArgumentException("Anime4K texture limit")
                    }
                    // In "auto" mode the longer side aims at 1920, clamped to between 1x and 2x.
                    // Otherwise the target is an output height, with 1080 used when it is not a
                    // number, and the result never shrinks the frame. Example: 1280x720 in auto
                    // gives 1920/1280 = 1.5.
                    val requested = if (target == "auto") min(2f, maxOf(1f, 1920f / max(inputWidth, inputHeight))) else
                        maxOf(1f, (target.toIntOrNull() ?: 1080).toFloat() / inputHeight)
                    // Caps the output's longer side at 4096 or the device texture limit, whichever
                    // is smaller. With a limit of 4096 and a 1280-wide input, the cap is 3.2, so
                    // 1.5 stands.
                    val maxSafe = maxOf(1f, minOf(4096, maxTexture[0]).toFloat() / max(inputWidth, inputHeight))
                    val factor = minOf(requested, maxSafe)
                    // Rounds each side to an even number of at least 2. At 1.5, 1280 becomes 960 *
                    // 2 = 1920 and 720 becomes 540 * 2 = 1080.
                    outputWidth = maxOf(2, inputWidth.times(factor).div(2f).roundToInt() * 2)
                    outputHeight = maxOf(2, inputHeight.times(factor).div(2f).roundToInt() * 2)
                    repeat(3) { index ->
                        val intermediate = index == 2
                        // Index 2 is the 8-bit target at twice the input size. Indices 0 and 1 are
                        // half-float targets at input size.
                        val w = if (intermediate) intermediateWidth else inputWidth
                        val h = if (intermediate) intermediateHeight else inputHeight
                        val textureId = if (intermediate) {
                            createTexture(w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE)
                        } else {
                            createTexture(w, h, GLES30.GL_RGBA16F, GLES30.GL_HALF_FLOAT)
                        }
                        textures[index] = textureId; fbos[index] = GlUtil.createFboForTexture(textureId)
                        // Configuration fails if the framebuffer is not complete, for example when
                        // the device cannot render into the half-float format.
                        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                            throw IllegalArgumentException("Anime4K FP16 render target unsupported")
                        }
                    }
                    programs.forEach {
                        // Every pass gets the input size and texel step, including the last pass,
                        // which renders at twice that size.
                        it.setFloatsUniform("uSize", floatArrayOf(width.toFloat(), height.toFloat()))
                        it.setFloatsUniform("uPixel", floatArrayOf(1f / width, 1f / height))
                    }
                }.onFailure { deleteTargets(); throw VideoFrameProcessingException(it) }
                return Size(outputWidth, outputHeight)
            }

            override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
                // Saves the framebuffer that is bound when drawFrame is entered, so the final copy
                // can write into it.
                val previousFbo = IntArray(1)
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFbo, 0)
                runCatchingGl {
                    // Passes alternate targets: pass 0 reads the input into target 0, pass 1 reads
                    // target 0 into target 1, pass 2 reads target 1 into target 0, and pass 3
                    // reads target 0 into target 1.
                    repeat(4) { index ->
                        GlUtil.focusFramebufferUsingCurrentContext(fbos[index % 2], width, height)
                        draw(programs[index], if (index == 0) inputTexId else textures[(index - 1) % 2])
                    }
                    // The last pass combines the input frame with the network output at twice the input size.
                    GlUtil.focusFramebufferUsingCurrentContext(fbos[2], width * 2, height * 2)
                    draw(programs[4], inputTexId, textures[1])
                    // The copy samples the doubled texture with linear filtering, which rescales
                    // it to the chosen output size.
                    GlUtil.focusFramebufferUsingCurrentContext(previousFbo[0], outputWidth, outputHeight)
                    draw(checkNotNull(copy), textures[2])
                    GlUtil.checkGlError()
                    frames++; lastFrameAt = SystemClock.elapsedRealtime()
                }.onFailure { throw VideoFrameProcessingException(it) }
            }

            override fun release() {
                // Base-class resources are released first. Deleting the targets clears the ids,
                // and then both kinds of program are freed.
                super.release()
                try {
                    deleteTargets()
                    programs.forEach { it.delete() }
                    copy?.delete()
                } catch (e: GlUtil.GlException) {
                    throw VideoFrameProcessingException(e)
                }
            }

            /**
             * Binds the first texture to unit 0 and the optional second texture to unit 1, then
             * draws a four-vertex strip over the full viewport.
             */
            private fun draw(program: GlProgram, first: Int, second: Int? = null) {
                program.use()
                program.setSamplerTexIdUniform("uTexture0", first, 0)
                if (second != null) program.setSamplerTexIdUniform("uTexture1", second, 1)
                program.bindAttributesAndUniforms()
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            }

            // Allocates an uninitialized linear-filtered texture of the given format.
            private fun createTexture(textureWidth: Int, textureHeight: Int, internalFormat: Int, type: Int): Int {
                val maxTexture = IntArray(1); GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexture, 0)
                // Rejects sizes outside 0 to the device limit before any texture id is made.
                GlUtil.checkGlException(textureWidth in 0..maxTexture[0] && textureHeight in 0..maxTexture[0], "Invalid texture size ${textureWidth}x$textureHeight")
                val ids = IntArray(1)
                GLES20.glGenTextures(1, ids, 0)
                GlUtil.checkGlError()
                val textureId = ids[0]
                GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId, GLES20.GL_LINEAR)
                // Passing null data allocates storage only, and each pass overwrites it before it
                // is read.
                GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0,
                    GLES20.GL_RGBA, type, null,
                )
                GlUtil.checkGlError()
                return textureId
            }

            /**
             * Ids are reset to 0, so calling this again, or before configure, deletes nothing
             * twice.
             */
            private fun deleteTargets() {
                for (index in textures.indices) {
                    if (fbos[index] != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbos[index]), 0)
                    if (textures[index] != 0) { GLES20.glDeleteTextures(1, intArrayOf(textures[index]), 0); GlUtil.checkGlError() }
                    fbos[index] = 0; textures[index] = 0
                }
            }
        }
    }

    /**
     * Catches any Exception into a Result, so each caller can clean up in onFailure and rethrow it
     * as a VideoFrameProcessingException.
     */
    private inline fun <T> runCatchingGl(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (error: Exception) {
            Result.failure(error)
        }

    /**
     * Turns one pass body into a full GLSL ES 3 fragment shader.
     */
    data class ModelPass(val bindings: List<String>, val body: String) {
        fun fragment(): String = buildString {
            append("#version 300 es\nprecision highp float;\nin vec2 vUv;\nout vec4 fragColor;\n")
            append("uniform vec2 uSize;\nuniform vec2 uPixel;\n")
            // Each bound name gets its own sampler, uTexture plus its position, and _pos, _size,
            // _pt, _tex and _texOff helpers that read at or near the current texel. All bound
            // names share uSize and uPixel.
            bindings.forEachIndexed { index, name ->
                append("uniform sampler2D uTexture$index;\n")
                append("#define ${name}_pos vUv\n#define ${name}_size uSize\n#define ${name}_pt uPixel\n")
                append("vec4 ${name}_tex(vec2 p){return texture(uTexture$index,p);}\n")
                append("vec4 ${name}_texOff(vec2 p){return ${name}_tex(vUv+p*uPixel);}\n")
            }
            append(body)
            // The body must define hook(). Passes with more than one binding are clamped to 0..1
            // with opaque alpha, while single-binding passes write hook() unchanged.
            append("\nvoid main(){vec4 c=hook();fragColor=")
            append(if (bindings.size > 1) "vec4(clamp(c.rgb,0.0,1.0),1.0)" else "c")
            append(";}\n")
        }
    }

    companion object {
        @JvmStatic
        fun bindingName(match: MatchResult): String = match.groupValues[1]

        /**
         * Maps the full-screen quad from clip space -1..1 to texture coordinates 0..1.
         */
        private const val VERTEX = "#version 300 es\nin vec4 aPosition;out vec2 vUv;void main(){gl_Position=aPosition;vUv=aPosition.xy*0.5+0.5;}"
        /**
         * Samples unit 0 at the same coordinate, so the output is the bound texture scaled to the
         * viewport.
         */
        private const val COPY = "#version 300 es\nprecision highp float;in vec2 vUv;out vec4 fragColor;uniform sampler2D uTexture0;void main(){fragColor=texture(uTexture0,vUv);}"
    }
}
