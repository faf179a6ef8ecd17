// Stand-in for com.google.ar.sceneform.FrameTime of Google Sceneform (com.google.ar.sceneform, not
// served): the time of a scene update.
package com.google.ar.sceneform;

public class FrameTime {
}
