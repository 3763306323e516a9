// CImg plug-in (named by cimg_plugin in imageprocessing.cpp): CImg's own inpaint plug-in, which
// also hands each patch it copies to copied_patches, when that is set, as source centre x, y then
// target centre x, y. The plug-in keeps that list to itself; InpaintApplyer draws from it.
// The plug-in copies a patch right after cimg_for(pM,ptr,...) inverts the patch mask, with
// best_x/best_y and target_x/target_y in scope: that one use of cimg_for (picked by its pointer
// name) records the pair; the other two expand as usual.
#pragma push_macro("cimg_for")
#undef cimg_for
#define cimg_for(img,ptrs,T_ptrs) inpaint_record_##ptrs \
  for (T_ptrs *ptrs = (img)._data, *_max##ptrs = (img)._data + (img).size(); ptrs<_max##ptrs; ++ptrs)
#define inpaint_record_ptrC
#define inpaint_record__pM
#define inpaint_record_ptr \
  if (copied_patches) copied_patches->insert(copied_patches->end(), {best_x, best_y, target_x, target_y});
#include <plugins/inpaint.h>
#undef inpaint_record_ptrC
#undef inpaint_record__pM
#undef inpaint_record_ptr
#pragma pop_macro("cimg_for")
