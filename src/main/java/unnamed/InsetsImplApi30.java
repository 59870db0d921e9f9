package unnamed;

/** The API 30 builder: the platform builder of API 29 serves it unchanged. */
public class InsetsImplApi30 extends InsetsImplApi29 {
}
