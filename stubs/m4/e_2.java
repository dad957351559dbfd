package m4;

/**
 * Stand-in for the form-post client's string listener: b(body) on an HTTP success, a(error)
 * otherwise, both on the main thread.
 */
public interface e_2 {
    void a(l4.a_2 error);

    void b(String body);
}
