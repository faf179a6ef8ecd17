// Stand-in for androidx.camera.core.UseCase of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): the base of the use cases that CameraX binds to a lifecycle.
package androidx.camera.core;

public abstract class UseCase {
}
