Placeholder for the projection head model that the native stitcher reads; the stand-in stitcher in stubs/ does not read it.
