// Stand-in for com.google.ar.core.Session of Google ARCore (com.google.ar:core, not served): the
// AR session. ARCore's runtime is native and no device tracks here, so a session is never
// created; the type is only passed to the session configuration.
package com.google.ar.core;

public class Session {
}
