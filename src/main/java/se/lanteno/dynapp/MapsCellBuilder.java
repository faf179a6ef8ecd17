package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.binder.BinderProviderHolder;
import se.lanteno.dynapp.cell.dynamic.DynappCellBuilder;
import se.lanteno.dynapp.cell.dynamic.camera.CameraView;
import se.lanteno.dynapp.cell.dynamic.camera.InputFactory;
import se.lanteno.dynapp.cell.dynamic.camera.MapCellFactory;

public class MapsCellBuilder extends DynappCellBuilder
{
    /**
     * Adds the "map" and "camera" cell builders, and registers the binder for CameraView with the
     * context's binder provider.
     */
    public MapsCellBuilder(Context ctx)
    {
        super(ctx);
        registerBuilder("map", new MapCellFactory());
        registerBuilder("camera", new InputFactory());

        BinderProviderHolder.getProvider(ctx).register(CameraView.class, new CameraConfigBinder(), null);
    }
}
