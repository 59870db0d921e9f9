package unnamed;

/** How a sign-in client maps failed statuses to exceptions (the client only holds it). */
public final class ApiExceptionMapper {
}
