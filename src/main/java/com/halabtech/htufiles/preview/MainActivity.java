/*
 * Hosts the Flutter engine and its plugins for the activity's whole life. onCreate builds the
 * engine and the two bindings, attaches each plugin, and wires the localization and restoration
 * channels. The restoration bytes pass between restorationChannel.data and the saved instance
 * state under the key "framework", so onSaveInstanceState needs onCreate to have set
 * restorationChannel first. onDestroy reverses the attach order: activity detach first, then
 * engine detach.
 */
package com.halabtech.htufiles.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import unnamed.ActivityBindingAware;
import unnamed.ActivityResultHandler;
import unnamed.AppearancePlugin;
import unnamed.MethodChannel;
import unnamed.CorePlugin;
import unnamed.FlutterPlugin;
import unnamed.LocaleHandler;
import unnamed.MethodCallHandler;
import unnamed.FlutterPluginBinding;
import unnamed.RestorationChannel;
import unnamed.ScopedPreferencePlugin;
import unnamed.SecureStoragePlugin;
import unnamed.SecureStorePlugin;
import unnamed.SharedUtils;
import unnamed.SourcePicker;
import unnamed.ActivityPluginBinding;
import unnamed.TaskDispatcher;
import unnamed.UploadPickerPlugin;

/**
 * The start: creates the engine, attaches every plugin to it and to this activity, sets up the
 * locale and restoration system channels (restoration data kept in the instance state), hands
 * activity results and new intents on, and detaches the plugins when it is destroyed.
 */
public class MainActivity extends Activity {
  public static int requestCode;

  public FlutterEngine engine;
  public FlutterPluginBinding engineBinding;
  public ActivityPluginBinding activityBinding;
  public List<FlutterPlugin> plugins;
  public LocaleHandler localeHandler;
  public RestorationChannel restorationChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before any plugin is built, so any plugin that reads SharedUtils.appContext while
    // attaching sees the application context.
    SharedUtils.appContext = getApplicationContext();
    engine = new FlutterEngine();
    engineBinding = new FlutterPluginBinding(getApplicationContext(), engine);
    activityBinding = new ActivityPluginBinding(this);
    // The list's order is the attach order here and the detach order in onDestroy.
    plugins = Arrays.asList(new UploadPickerPlugin(), new SourcePicker(), new SecureStoragePlugin(),
        new ScopedPreferencePlugin(), new AppearancePlugin(), new SecureStorePlugin(), new CorePlugin());
    // Each plugin attaches to the engine before the activity; plugins that are not
    // ActivityBindingAware only attach to the engine.
    for (FlutterPlugin plugin : plugins) {
      plugin.onAttachedToEngine(engineBinding);
      if (plugin instanceof ActivityBindingAware) {
        ((ActivityBindingAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
    MethodChannel localization = new MethodChannel(engine, "flutter/localization");
    // The holder starts with a null second argument; setHandler below reads secondArg back only
    // after LocaleHandler has been built with this holder.
    FlutterPluginBinding localizationHolder = new FlutterPluginBinding(localization, null);
    localeHandler = new LocaleHandler(getApplicationContext(), localizationHolder);
    localization.setHandler((MethodCallHandler) localizationHolder.secondArg);
    // Sends the locales of the current configuration once, at start.
    localeHandler.updateLocales(getResources().getConfiguration());
    restorationChannel = new RestorationChannel(engine, false);
    // On re-creation the bytes saved under "framework" replace whatever RestorationChannel started
    // with.
    if (savedInstanceState != null) restorationChannel.data = savedInstanceState.getByteArray("framework");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putByteArray("framework", restorationChannel.data);
  }

  /** Detaches every plugin from this activity, then from the engine, as an engine's owner does. */
  @Override
  protected void onDestroy() {
    for (FlutterPlugin plugin : plugins) {
      if (!(plugin instanceof ActivityBindingAware)) continue;
      // During a configuration change plugins get the ForConfigChanges variant instead of a full
      // detach.
      if (isChangingConfigurations()) ((ActivityBindingAware) plugin).onDetachedFromActivityForConfigChanges();
      else ((ActivityBindingAware) plugin).onDetachedFromActivity();
    }
    // Engine detach runs only after every activity detach has finished.
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(engineBinding);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Iterating over a copy lets a listener add or remove listeners without a
    // ConcurrentModificationException. The first listener that returns true ends the walk, and
    // HashSet order decides which listener is asked first.
    for (Object listener : new ArrayList<>((HashSet<?>) activityBinding.resultListeners)) {
      if (((ActivityResultHandler) listener).onActivityResult(requestCode, resultCode, data)) return;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the new intent to the task posted next.
    setIntent(intent);
    // Posting TaskDispatcher kind 8 to the main looper makes it run after onNewIntent returns, not
    // inside it.
    new Handler(Looper.getMainLooper()).post(new TaskDispatcher(8, this));
  }
}
