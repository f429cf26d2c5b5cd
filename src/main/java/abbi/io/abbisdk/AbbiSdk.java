package abbi.io.abbisdk;

/**
 * Another name of the SDK's static core; the core is {@link SdkCore}.
 */
public class AbbiSdk extends SdkCore {
}
