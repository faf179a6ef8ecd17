/*
 * Turns the device torch on or off in response to an action. handleAction parses the action's
 * parameter into a TorchRequest, opens an application-scoped StatusStore keyed by the request id,
 * and passes the wanted on/off flag to applyTorch. applyTorch asks the shared CameraLock for the
 * resulting camera state, mirrors that state into the status store, and reports success unless the
 * state is ERROR.
 */
package se.lanteno.dynapp.component.torch;

import android.content.Context;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.camera.CameraLock;
import se.lanteno.dynapp.camera.CameraOwner;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.component.StatusStore;
import se.lanteno.dynapp.event.Scope;
import timber.log.Timber;

// The last segment of the request selects the command: "start" turns the torch on, "stop" turns it off.
public final class TorchComponent extends AbstractComponent {

    public TorchComponent(final Context context) {
        super(context);
    }

    /**
     * Creates a new TorchComponent on each call and identifies itself by the name torch.
     */
    public static final class Factory implements ComponentFactory<ActionComponent> {

        @Override
        public ActionComponent create(final Context context) {
            return new TorchComponent(context);
        }

        @Override
        public String name() {
            return "torch";
        }
    }

    /**
     * Any state other than ON or OFF is recorded as error. The status is written only when it
     * differs from the stored one, so repeated identical requests leave the store untouched. A
     * null status skips the write and only returns the result.
     */
    private boolean applyTorch(final boolean isStart, StatusStore status) {
        final CameraLock cameraLock = CameraLock.INSTANCE;
        final Context appContext = this.getAppContext();
        final CameraOwner.CameraState state = cameraLock.getState(appContext, isStart);
        if (status != null) {
            String value = "error";
            if (state == CameraOwner.CameraState.ON) {
                value = "on";
            } else if (state == CameraOwner.CameraState.OFF) {
                value = "off";
            }
            if (!value.equals(status.getStatus())) {
                status.setStatus(value);
            }
        }
        return state != CameraOwner.CameraState.ERROR;
    }

    @Override
    public boolean handleAction(final Context context, final Action action) {
        try {
            final TorchRequest request = TorchRequest.parser.parse(action.getParameter());
            // The status key is event:torch/ followed by the request id, e.g. event:torch/42, so
            // each request id has its own status entry.
            final StatusStore status = new StatusStore(context, Scope.APPLICATION, "event:torch/" + request.getRequestId());
            final String command = request.getLastSegment();
            if ("start".equals(command)) {
                return applyTorch(true, status);
            } else if("stop".equals(command)) {
                return applyTorch(false, status);
            }
        } catch (ComponentStateException e) {
            Timber.e("Could not parse request: " + action.getParameter());
        }
        // Reached after a parse failure and for any command other than start or stop, e.g. pause;
        // an unknown command is rejected without logging.
        return false;
    }
}
