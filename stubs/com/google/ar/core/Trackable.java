// Stand-in for com.google.ar.core.Trackable of Google ARCore (com.google.ar:core, not served):
// something ARCore tracks, such as a plane.
package com.google.ar.core;

public interface Trackable {
}
