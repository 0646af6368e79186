/* Stand-in for the Unity plug-in library libfm_mono_glue: an empty shared library
 * so that FMMonoBaseActivity's System.loadLibrary("fm_mono_glue") succeeds. */
void fm_mono_glue_stub(void) {}
