package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parses locale strings and sends the configured locales over the channel.
 */
public final class LocaleHandler {
  public final Context context;
  public final FlutterPluginBinding channel;

  /**
   * Constructs a new instance of the LocaleHandler class.
   *
   * @param context context used when getting application locales.
   * @param channel holder that receives the handler and carries the channel used for locale updates.
   */
  public LocaleHandler(Context context, FlutterPluginBinding channel) {
    // Stored in channel.secondArg, so calls arriving on the channel reach this instance.
    final CallbackAdapter handler = new CallbackAdapter(7, this);

    this.context = context;
    this.channel = channel;
    this.channel.secondArg = handler;
  }

  /**
   * Accepts '_' or '-' as separator. A 4-letter second part is a script; the next 2–3 letter part
   * is a region. Example: "zh_Hant_TW" gives zh, Hant, TW; "en-US" gives en, US. Other parts are
   * ignored.
   */
  public static Locale parseLocale(String localeString) {
    Locale.Builder builder = new Locale.Builder();
    String[] localeArray = localeString.replace('_', '-').split("-");
    builder.setLanguage(localeArray[0]);
    int nextIndex = 1;

    if (localeArray.length > nextIndex && localeArray[nextIndex].length() == 4) {
      builder.setScript(localeArray[nextIndex]);
      nextIndex += 1;
    }

    if (localeArray.length > nextIndex
        && (localeArray[nextIndex].length() >= 2 && localeArray[nextIndex].length() <= 3)) {
      builder.setRegion(localeArray[nextIndex]);
    }

    return builder.build();
  }

  public final void updateLocales(Configuration config) {
    final ArrayList<Locale> applicationLocales = new ArrayList<>();
    final LocaleList locales = config.getLocales();
    for (int i = 0; i < locales.size(); i++) {
      applicationLocales.add(locales.get(i));
    }

    // Flat list of four strings per locale, in the order language, country, script, variant.
    final ArrayList<String> result = new ArrayList<>();
    for (Locale locale : applicationLocales) {
      locale.getLanguage();
      locale.getCountry();
      locale.getVariant();
      result.add(locale.getLanguage());
      result.add(locale.getCountry());
      result.add(locale.getScript());
      result.add(locale.getVariant());
    }

    ((MethodChannel) channel.firstArg).invokeMethod("setLocale", result, null);
  }
}
