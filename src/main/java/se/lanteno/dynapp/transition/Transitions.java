/*
 * Global registry mapping names to Transition objects, filled with the built-in transitions when
 * the class loads. An unknown name gets a new InstantTransition, so callers never receive null.
 */
package se.lanteno.dynapp.transition;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class Transitions {
  public static final Transitions INSTANCE = new Transitions();
  private static final HashMap<String, Transition> animations = new HashMap<String, Transition>();

  private Transitions() {
  }

  public final Transition getTransition(String name) {
    // A null name also misses, because HashMap allows null lookups, and falls through to
    // InstantTransition.
    Transition transition = animations.get(name);

    if (transition != null) {
      return transition;
    }

    return new InstantTransition();
  }

  public final void register(String name, Transition animation) {
    Intrinsics.checkNotNullParameter(name, "name");
    Intrinsics.checkNotNullParameter(animation, "animation");
    // Registering an existing name replaces the earlier transition.
    animations.put(name, animation);
  }

  static {
    // Static initializers run in source order, so INSTANCE and the map already exist here.
    INSTANCE.register("crossfade", new CrossfadeTransition());
    INSTANCE.register("empty", new InstantTransition());
    INSTANCE.register("bounce", new BounceTransition());
    INSTANCE.register("error", new SpringTransition());
    INSTANCE.register("horizontalflip", new HorizontalFlipTransition());
    INSTANCE.register("verticalflip", new VerticalFlipTransition());
  }
}
