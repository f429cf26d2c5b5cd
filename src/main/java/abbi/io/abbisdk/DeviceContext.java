package abbi.io.abbisdk;

/**
 * Another name of the user, device and session data; they are {@link UserData}'s.
 */
public class DeviceContext extends UserData {
}
