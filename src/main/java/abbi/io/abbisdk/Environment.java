package abbi.io.abbisdk;

/**
 * Another name of the server URLs and request helpers; they are {@link ApiClient}'s.
 */
public class Environment extends ApiClient {
}
