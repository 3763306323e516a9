// libimageprocessing: the natives of ru.zenberen.cimg.CImg, each handing its arguments on to CImg
// (Debian's cimg-dev, header only). Images named by path are read and written by CImg (PNG through
// libpng); Bitmaps through their own getPixels/setPixels, as there is no libjnigraphics off a device.
// When CImg fails (say an input file is missing) it prints its message on stderr and the call
// returns without output: the callers then decode no file and carry on.
#include <jni.h>
#include <string>
#include <vector>

// Set by inpaintBitmap while CImg inpaints: where inpaint_patches.h puts the copied patches.
static thread_local std::vector<int> *copied_patches = nullptr;

#define cimg_display 0
#define cimg_use_png
#define cimg_plugin "inpaint_patches.h"
#include <CImg.h>

using cimg_library::CImg;

namespace {

// Thrown when a Java call left an exception pending: it unwinds to the native's end, and the
// Java exception is thrown when the native returns.
struct java_exception {};

void check(JNIEnv *env) {
  if (env->ExceptionCheck()) throw java_exception();
}

template<typename F> void guarded(F work) {
  try {
    work();
  } catch (const cimg_library::CImgException &) {
  } catch (const java_exception &) {
  }
}

std::string str(JNIEnv *env, jstring s) {
  const char *chars = env->GetStringUTFChars(s, nullptr);
  std::string result(chars);
  env->ReleaseStringUTFChars(s, chars);
  return result;
}

// A Bitmap's pixels as channels R, G, B, A.
CImg<unsigned char> read_bitmap(JNIEnv *env, jobject bitmap) {
  jclass cls = env->GetObjectClass(bitmap);
  const jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
  const jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
  check(env);
  jintArray pixels = env->NewIntArray(w * h);
  check(env);
  env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
  check(env);
  std::vector<jint> argb((size_t)w * h);
  env->GetIntArrayRegion(pixels, 0, w * h, argb.data());
  env->DeleteLocalRef(pixels);
  CImg<unsigned char> img(w, h, 1, 4);
  cimg_forXY(img, x, y) {
    const jint c = argb[(size_t)y * w + x];
    img(x, y, 0, 0) = (c >> 16) & 0xff;
    img(x, y, 0, 1) = (c >> 8) & 0xff;
    img(x, y, 0, 2) = c & 0xff;
    img(x, y, 0, 3) = (c >> 24) & 0xff;
  }
  return img;
}

void write_bitmap(JNIEnv *env, jobject bitmap, const CImg<unsigned char> &img) {
  const jint w = img.width(), h = img.height();
  std::vector<jint> argb((size_t)w * h);
  cimg_forXY(img, x, y) {
    argb[(size_t)y * w + x] = (jint)((unsigned)img(x, y, 0, 3) << 24 | (unsigned)img(x, y, 0, 0) << 16 |
                                     (unsigned)img(x, y, 0, 1) << 8 | img(x, y, 0, 2));
  }
  jintArray pixels = env->NewIntArray(w * h);
  check(env);
  env->SetIntArrayRegion(pixels, 0, w * h, argb.data());
  jclass cls = env->GetObjectClass(bitmap);
  env->CallVoidMethod(bitmap, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
  check(env);
  env->DeleteLocalRef(pixels);
}

// The painted part of a mask: its alpha where it has one (the app paints masks opaque on
// transparent), else its first channel.
CImg<unsigned char> painted(const CImg<unsigned char> &mask) {
  const int s = mask.spectrum();
  return mask.get_channel(s == 2 || s == 4 ? s - 1 : 0);
}

// Written as PNG whatever the name: the app writes its PNG temporary files under .jpg names (CImg
// would want ImageMagick for those) and decodes the result by its content.
void save(const CImg<float> &img, const std::string &path) {
  CImg<unsigned char>(img.get_cut(0, 255).round()).save_png(path.c_str());
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_ru_zenberen_cimg_CImg_inpaint(
    JNIEnv *env, jclass, jstring src, jstring mask, jstring dst, jint patch_size, jint lookup_size,
    jfloat lookup_factor, jint lookup_increment, jint blend_size, jfloat blend_threshold,
    jfloat blend_decay, jint blend_scales) {
  guarded([&] {
    CImg<unsigned char> img(str(env, src).c_str());
    img.inpaint_patch(painted(CImg<unsigned char>(str(env, mask).c_str())), patch_size, lookup_size,
                      lookup_factor, lookup_increment, blend_size, blend_threshold, blend_decay, blend_scales)
        .save(str(env, dst).c_str());
  });
}

// Inpaints source where mask is painted, writes the result into dst, and returns the patches it
// copied: four values each, the source centre x, y then the target centre x, y.
JNIEXPORT jintArray JNICALL Java_ru_zenberen_cimg_CImg_inpaintBitmap(
    JNIEnv *env, jclass, jobject source, jobject mask, jobject dst, jint patch_size, jint lookup_size,
    jfloat lookup_factor, jint lookup_increment, jint blend_size, jfloat blend_threshold,
    jfloat blend_decay, jint blend_scales, jboolean is_blend_outer) {
  std::vector<int> patches;
  guarded([&] {
    CImg<unsigned char> img = read_bitmap(env, source);
    const CImg<unsigned char> holes = painted(read_bitmap(env, mask));
    copied_patches = &patches;
    img.inpaint_patch(holes, patch_size, lookup_size, lookup_factor, lookup_increment, blend_size,
                      blend_threshold, blend_decay, blend_scales, is_blend_outer);
    copied_patches = nullptr;
    write_bitmap(env, dst, img);
  });
  copied_patches = nullptr;
  if (env->ExceptionCheck()) return nullptr;
  jintArray result = env->NewIntArray((jsize)patches.size());
  if (result) env->SetIntArrayRegion(result, 0, (jsize)patches.size(), patches.data());
  return result;
}

JNIEXPORT void JNICALL Java_ru_zenberen_cimg_CImg_blurAnisotropic(
    JNIEnv *env, jclass, jstring src, jstring dst, jfloat amplitude, jfloat sharpness, jfloat anisotropy,
    jfloat alpha, jfloat sigma, jfloat dl, jfloat da, jfloat gauss_precision, jfloat interpolation,
    jfloat fast_approx) {
  guarded([&] {
    CImg<float> img(str(env, src).c_str());
    img.blur_anisotropic(amplitude, sharpness, anisotropy, alpha, sigma, dl, da, gauss_precision,
                         (unsigned int)interpolation, fast_approx != 0);
    save(img, str(env, dst));
  });
}

// Scales the red, green and blue channels by the three factors.
JNIEXPORT void JNICALL Java_ru_zenberen_cimg_CImg_changeColorBalance(
    JNIEnv *env, jclass, jstring src, jstring dst, jfloat red, jfloat green, jfloat blue) {
  guarded([&] {
    CImg<float> img(str(env, src).c_str());
    const float factors[] = {red, green, blue};
    for (int c = 0; c < 3 && c < img.spectrum(); ++c) img.get_shared_channel(c) *= factors[c];
    save(img, str(env, dst));
  });
}

// The diffusion tensor field of the image (three channels: its xx, xy and yy terms), stretched to
// 0..255 to be seen as a picture. faceSize and gradMinSize have no counterpart in CImg's
// diffusion_tensors.
JNIEXPORT void JNICALL Java_ru_zenberen_cimg_CImg_diffusionTensors(
    JNIEnv *env, jclass, jstring src, jstring dst, jfloat sharpness, jfloat anisotropy, jfloat alpha,
    jfloat sigma, jfloat, jfloat) {
  guarded([&] {
    CImg<float> img(str(env, src).c_str());
    img.diffusion_tensors(sharpness, anisotropy, alpha, sigma).normalize(0, 255);
    save(img, str(env, dst));
  });
}

// A test picture of plain primitives on white.
JNIEXPORT void JNICALL Java_ru_zenberen_cimg_CImg_generatePrimitives(JNIEnv *env, jclass, jstring dst) {
  guarded([&] {
    const unsigned char red[] = {255, 0, 0}, green[] = {0, 160, 0}, blue[] = {0, 0, 255}, black[] = {0, 0, 0};
    CImg<unsigned char>(256, 256, 1, 3, 255)
        .draw_rectangle(24, 24, 112, 112, red)
        .draw_circle(180, 68, 44, green)
        .draw_triangle(24, 232, 112, 144, 112, 232, blue)
        .draw_line(144, 232, 232, 144, black)
        .save(str(env, dst).c_str());
  });
}

JNIEXPORT jstring JNICALL Java_ru_zenberen_cimg_CImg_getMessage(JNIEnv *env, jclass) {
  const std::string message = "CImg " + std::to_string(cimg_version / 100) + "." +
                              std::to_string(cimg_version / 10 % 10) + "." + std::to_string(cimg_version % 10);
  return env->NewStringUTF(message.c_str());
}

}  // extern "C"
