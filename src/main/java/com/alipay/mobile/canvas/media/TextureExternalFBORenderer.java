/*
 * Draws an Android external (OES) texture into a framebuffer object whose color attachment is a 2D
 * texture supplied by the caller. init() runs first with a current GL context: it links the shader
 * program, uploads static vertex, index and texture-coordinate buffers, and creates the external
 * texture whose id getTextureId returns. A frame is then rendered by setting the media size,
 * calling bindFBO with the target texture, calling draw with an optional transform, and passing
 * the binding bindFBO returned to unbindFBO. drawToFBO saves and restores the viewport, the array
 * and element buffer bindings and the current program around its draw, and destroy deletes the GL
 * objects whose ids are nonzero.
 */
package com.alipay.mobile.canvas.media;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
class TextureExternalFBORenderer{
    private static final String TAG = "TextureExternalFBORenderer";

    /**
     * Constructed with false; draw hands it the media size after each frame.
     */
    private GLDebugUtil glDebugUtil = new GLDebugUtil(false);

    private int shaderProgramForFBO;
    /**
     * A one-element array so glGenFramebuffers can write the id into it; 0 means not yet created,
     * and bindFBO then creates it once and reuses it.
     */
    private int[] FBO_INDEX = new int[1];
    /**
     * Holds the external texture id made by initExternalTexture during init.
     */
    private int[] mediaTextures = new int[1];

    /**
     * Set only through setMediaSize and used both as the draw viewport and as the size of the
     * storage bindFBO allocates, so it must be set before bindFBO for the two to match.
     */
    private int mediaWidth;
    private int mediaHeight;

    /**
     * -1 means not yet looked up; drawToFBO fills each handle on first use. A name the linked
     * program lacks also yields -1, so that lookup repeats on every draw.
     */
    private int textureParamHandle = -1;
    private int textureCoordinateHandle = -1;
    private int positionHandle = -1;
    private int textureTransformHandle = -1;

    /**
     * Identity matrix, used when draw gets no transform so texture coordinates pass through
     * unchanged.
     */
    public static final float UNIT_MATRIX[] = {1.0f, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 1.0f};

    /**
     * 顶点坐标配置
     */
    private static final float[] VERTEX_COORDINATES = new float[]{
            -1.0f,  1.0f, 0,
            -1.0f, -1.0f, 0,
            1.0f, -1.0f, 0,
            1.0f,  1.0f, 0
    };

    /**
     * Two triangles over the four corners in VERTEX_COORDINATES (top-left, bottom-left,
     * bottom-right, top-right): 0,1,2 is the lower-left half and 0,2,3 the upper-right, together
     * filling the viewport.
     */
    private static final short[] ELEMENTS = new short[]{0,1,2, 0,2,3};
    private static final int SIZE_OF_SHORT = 2;
    private static final int SIZE_OF_FLOAT = 4;

    /**
     * Buffer ids created together in initBuffer; destroy uses vertexBufferId alone to decide
     * whether to delete all three.
     */
    private int vertexBufferId; // vbo
    private int drawElementsId; // vbo
    private int textureBufferId; // vbo

    /**
     * 纹理坐标序列
     */
    private static final float[] TEXTURE_COORDINATES = {
        0f, 1f, 0f, 1f,
        0f, 0f, 0f, 1f,
        1f, 0f, 0f, 1f,
        1f, 1f, 0f, 1f
    };

    //lifecycle ==================================================================================== 生命周期

    boolean init() {
        // The && chain stops at the first step that returns false; the glGetError check comes last
        // so it also reports errors from the generate and upload calls in the earlier steps.
        return initProgramForFBO() && initBuffer()
                && initExternalTexture(mediaTextures)
                && !checkGLIsError("init");
    }

    void destroy() {
        // Ids of 0 mean never generated, so deletion is skipped.
        if (mediaTextures[0] > 0) {
            GLES20.glDeleteTextures(mediaTextures.length, mediaTextures, 0);
        }

        if (FBO_INDEX[0] > 0) {
            GLES20.glDeleteFramebuffers(FBO_INDEX.length, FBO_INDEX, 0);
        }

        if (shaderProgramForFBO > 0) {
            GLES20.glDeleteProgram(shaderProgramForFBO);
        }

        if (vertexBufferId > 0) {
            GLES20.glDeleteBuffers(3, new int[]{vertexBufferId, drawElementsId, textureBufferId}, 0);
        }
    }

    /**
     * No checks are made; a width or height of 0 gives an empty viewport and an empty FBO texture.
     */
    void setMediaSize(int width, int height) {
        mediaWidth = width;
        mediaHeight = height;
    }

    public int getTextureId() {
        return mediaTextures[0];
    }


    //draw ========================================================================================= 绘制

    boolean draw(float[] videoTransform) {
        // A null transform falls back to the identity, e.g. the top-left vertex's coordinate
        // (0,1,0,1) stays (0,1) after the shader multiply.
        float[] transform = videoTransform != null ? videoTransform : UNIT_MATRIX;

        //将外接纹理绘制到帧缓存上面
        drawToFBO(shaderProgramForFBO, transform);

        //Debug
        glDebugUtil.save(mediaWidth, mediaHeight);
        // Returns true whatever happened; GL errors raised while drawing are not checked here.
        return true;
    }

    /**
     * 绘制到Frame Buffer Object上
     * @param program 使用的shader program
     * @param videoTransform 纹理变换矩阵
     */
    private void drawToFBO(final int program, final float[] videoTransform) {

        //record
        final int[] viewPortStatus = new int[4];
        // Current state is recorded first so the end of this method can put it back for the
        // surrounding renderer.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortStatus, 0);

        final int[] array_buffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, array_buffer, 0);

        final int[] element_array_buffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, element_array_buffer, 0);

        final int[] prevShader = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, prevShader, 0);

        //use program
        GLES20.glUseProgram(program);
        //指定视图窗口大小
        GLES20.glViewport(0, 0, mediaWidth, mediaHeight);

        // Clears to transparent black; the clear hits whatever framebuffer is bound, which is the
        // FBO when bindFBO was called first.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if(textureParamHandle < 0) {
            textureParamHandle = GLES20.glGetUniformLocation(program, "texture");
        }

        if(textureCoordinateHandle < 0) {
            textureCoordinateHandle = GLES20.glGetAttribLocation(program, "vTexCoordinate");
        }

        if(positionHandle < 0) {
            positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        }

        if(textureTransformHandle < 0) {
            textureTransformHandle = GLES20.glGetUniformLocation(program, "textureTransform");
        }

        //将vbo给shader
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

        // glVertexAttribPointer reads from the buffer bound to GL_ARRAY_BUFFER at call time, which
        // is why the vertex VBO is bound just before; 3 tightly packed floats per vertex, starting
        // at offset 0.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);

        //bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The external texture goes on unit 0, and the sampler uniform is set to 0 to match.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mediaTextures[0]);
        GLES20.glUniform1i(textureParamHandle, 0);

        //将vbo给shader
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBufferId);
        // Four floats per coordinate (s, t, 0, 1) so the mat4 transform in the vertex shader
        // applies fully, including a translation in its last column; the shader keeps only .xy.
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);

        //纹理变换矩阵
        GLES20.glUniformMatrix4fv(textureTransformHandle, 1, false, videoTransform, 0);

        //将 elements vbo 绑定给gl，用于manipulating vertex arrays来渲染几何图形
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, drawElementsId);
        //开启draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ELEMENTS.length, GLES20.GL_UNSIGNED_SHORT, 0);

        // Disabled again so later draws by other code don't read these attribute arrays.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);

        //recover status
        //恢复显示视图窗口大小
        GLES20.glViewport(viewPortStatus[0], viewPortStatus[1], viewPortStatus[2], viewPortStatus[3]);
        // Buffer bindings are restored after the element draw, since glDrawElements uses the
        // element buffer bound at that moment.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, array_buffer[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, element_array_buffer[0]);
        GLES20.glUseProgram(prevShader[0]);
    }

    //FBO ========================================================================================== FBO

    int bindFBO(final int textureId) {
        // The current framebuffer binding is returned to the caller so unbindFBO can restore it.
        final int[] prevFBO = new int[1];
        GLES20.glGetIntegerv(
                GLES30.GL_FRAMEBUFFER_BINDING, prevFBO, 0);

        //创建FBO
        if (FBO_INDEX[0] < 1) {
            GLES20.glGenFramebuffers(1, FBO_INDEX, 0);
        }
        //绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, FBO_INDEX[0]);
        //注意绑定的是普通纹理，而不是外接纹理GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        //字面上的意思就是将这个纹理关联到当前FBO的color attachment上，有了attachment，输出的数据才有地方存放
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        //由于该纹理已经绑定并与FBO关联，才可以对该纹理分配内存
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //默认用RGBA
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, mediaWidth, mediaHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // The target texture stays bound to GL_TEXTURE_2D; unbindFBO's prevTexture argument
        // restores the caller's earlier binding, which this class does not record. The storage is
        // reallocated on every call, so a new media size takes effect on the next bindFBO.
        return prevFBO[0];
    }

    /**
     * Must receive the value bindFBO returned; the previous texture is whatever the caller saved
     * before binding.
     */
    void unbindFBO(final int prevFBO, final int prevTexture) {
        // 恢复绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFBO);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevTexture);
    }


    //buffer ======================================================================================= buffer

    private static FloatBuffer newFloatBuffer(int size) {
        // size counts floats, not bytes; a direct buffer in native byte order is what the GL calls
        // read from.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * SIZE_OF_FLOAT);
        byteBuffer.order(ByteOrder.nativeOrder()); // 保持相同的native字节顺序
        return byteBuffer.asFloatBuffer();
    }

    private static ShortBuffer newShortBuffer(int size) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * SIZE_OF_SHORT);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer.asShortBuffer();
    }

    /**
     * 准备 vertex and texture coordinates
     */
    private boolean initBuffer() {

        FloatBuffer vertexBuffer = newFloatBuffer(VERTEX_COORDINATES.length);
        vertexBuffer.put(VERTEX_COORDINATES);
        // Rewinding to 0 lets glBufferData read from the first element rather than from after the
        // put.
        vertexBuffer.position(0);

        //地址缓存区
        IntBuffer temp = IntBuffer.allocate(1);
        //把vertexBuffer分配给一个VBO对象
        GLES20.glGenBuffers(1, temp);
        // temp is reused for the index buffer below, so the id is copied out before it is
        // overwritten.
        vertexBufferId = temp.get(0);
        //指定vbo
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        //给vbo申请空间并且填入数据
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTEX_COORDINATES.length * SIZE_OF_FLOAT, vertexBuffer, GLES20.GL_STATIC_DRAW);

        ShortBuffer drawElementsBuffer = newShortBuffer(ELEMENTS.length);
        drawElementsBuffer.put(ELEMENTS);
        drawElementsBuffer.position(0);
        GLES20.glGenBuffers(1, temp);
        drawElementsId = temp.get(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, drawElementsId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, ELEMENTS.length * SIZE_OF_SHORT, drawElementsBuffer, GLES20.GL_STATIC_DRAW);

        FloatBuffer textureBuffer = newFloatBuffer(TEXTURE_COORDINATES.length);
        textureBuffer.put(TEXTURE_COORDINATES);
        textureBuffer.position(0);
        IntBuffer textureTemp = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, textureTemp);
        textureBufferId = textureTemp.get(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, TEXTURE_COORDINATES.length * SIZE_OF_FLOAT, textureBuffer, GLES20.GL_STATIC_DRAW);

        // Always true; a failed glGenBuffers or glBufferData surfaces only through init's final
        // glGetError check.
        return true;
    }

    /**
     * Generates an id for every slot of the array but configures only slot 0.
     */
    private boolean initExternalTexture(int[] textureArray) {

        //创建纹理
        GLES20.glGenTextures(textureArray.length, textureArray, 0);
        //绑定纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureArray[0]);

        //  设置 magnification 和 minification 纹理过滤器，可选的过滤方式有以下几种：
        // GL_NEAREST:      使用纹理图像单元中有最接近纹理元素的中心
        // GL_LINEAR:       使用纹理图像单元中2×2阵列的纹理元素的加权线性平均值
        // GL_NEAREST_MIPMAP_NEAREST: 选择最接近当前多边形的分辨率的mipmap。从该mipmap中，根据纹理元素最接近像素中心的方式生成一个值；
        // GL_LINEAR_MIPMAP_NEAREST: 选择最接近当前多边形的分辨率的mipmap。从该mipmap中，使用纹理将内插的方式生成一个值；
        // GL_NEAREST_MIPMAP_LINEAR: 最接近当前多边形分辩率的两个mipmap。使用每个mipmap的最接近像素中心的最近纹理内插出一个值；
        // GL_LINEAR_MIPMAP_LINEAR: 最接近当前多边形分辩率的两个mipmap。使用纹理内插从每个mipmap内插一个值，并且最后内插两个值；

        //对视频的压缩和拉伸，实际上是对纹理的压缩和拉伸
        //缩小之后，因为纹理太大，屏幕看到的需要一个缩小的过程，这就是GL_TEXTURE_MIN_FILTER发生作用的时候
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        //放大之后，如果纹理太小，屏幕看到的需要一个放大的过程，这就是GL_TEXTURE_MAG_FILTER发生作用的时候
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        //   glTexParameter 设置texture环绕模式，有几下几种：
        // GL_REPEAT:       默认重复纹理图像
        // GL_MIRRORED_REPEAT:  和GL_REPEAT一样，但它使用镜像内容对纹理进行寻址
        // GL_CLAMP_TO_EDGE:    超出范围的纹理坐标取纹理边缘的像素
        //设置纹理显示方式
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        //解绑纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // The id stays valid after unbinding; drawToFBO binds it again on unit 0 each frame.
        return true;
    }

    //program ====================================================================================== program

    private final static String VERTEX_SHADER_CODE =
            "attribute vec4 vPosition;" +
                    "attribute vec4 vTexCoordinate;" +
                    "uniform mat4 textureTransform;" +
                    "varying vec2 v_TexCoordinate;" +

                    "void main() {" +
                    "   v_TexCoordinate = (textureTransform * vTexCoordinate).xy;" +
                    "   gl_Position = vPosition;" +
                    "}";

    /**
     * The extension directive ends in a newline because a preprocessor line must end there; the
     * rest is joined without newlines, which GLSL accepts.
     */
    private final static String FRAGMENT_SHADER_CODE_FOR_FBO =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;" +
                    "uniform samplerExternalOES texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "void main () {" +
                    "    vec4 color = texture2D(texture, v_TexCoordinate);" +
                    "    gl_FragColor = color;" +
                    "}";

    /**
     * Only the link status is checked. A compile failure shows up as a link failure. The shader
     * objects are deleted once linked, so they go with the program.
     */
    private boolean initProgramForFBO() {

        int vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShaderId, VERTEX_SHADER_CODE);
        GLES20.glCompileShader(vertexShaderId);

        int fragShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragShaderId, FRAGMENT_SHADER_CODE_FOR_FBO);
        GLES20.glCompileShader(fragShaderId);

        shaderProgramForFBO = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgramForFBO, vertexShaderId);
        GLES20.glAttachShader(shaderProgramForFBO, fragShaderId);
        GLES20.glLinkProgram(shaderProgramForFBO);
        // Deleting attached shaders only marks them; GL frees them when the program is deleted.
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragShaderId);

        //检测链接状态是否为1，验证linking是否成功
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(shaderProgramForFBO, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On failure the program id is kept in shaderProgramForFBO, so destroy can still delete
        // it.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "initProgramForFBO Error while linking program:\n" + GLES20.glGetProgramInfoLog(shaderProgramForFBO));
            return false;
        }

        return true;
    }

    //utils ======================================================================================== utils

    /**
     * 检测当前绘图状态，排查 OpenGl 错误出现点
     */
    private boolean checkGLIsError(String op) {
        // glGetError returns one recorded error flag and clears it, so only one error is logged
        // per call.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
            return true;
        }
        return false;
    }
}
