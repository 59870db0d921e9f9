package unnamed;

/**
 * Callback chosen by kind. Kind 13: surface strategy below API 26 that makes the view (kept transparent
 * until then) visible when the first Flutter frame shows, then stops listening.
 */
public final class CallbackAdapter implements SurfaceStrategy, MethodCallHandler {
  public final Object owner;

  public CallbackAdapter(int kind, Object owner) {
    this.owner = owner;
  }

  @Override
  public void onFlutterUiDisplayed() {
    SurfaceCallback surface = (SurfaceCallback) owner;
    surface.view.setAlpha(1f);
    surface.renderer.removeIsDisplayingFlutterUiListener(this);
  }

  /** Kind 7: serves flutter/localization; Localization.getStringResource {key, locale?} replies the app's string resource or null. */
  @Override
  public void onMethodCall(MethodCall call, ResultCallback result) {
    if (!call.method.equals("Localization.getStringResource")) {
      result.notImplemented();
      return;
    }
    android.content.Context context = ((LocaleHandler) owner).context;
    String locale = call.argument("locale");
    if (locale != null) {
      android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
      config.setLocale(LocaleHandler.parseLocale(locale));
      context = context.createConfigurationContext(config);
    }
    int id = context.getResources().getIdentifier(call.argument("key"), "string", context.getPackageName());
    result.success(id == 0 ? null : context.getResources().getString(id));
  }
}
