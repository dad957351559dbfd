package j4;

/**
 * Stand-in for the form-post client's request priority (minified name kept as the app calls it).
 */
public enum e_2 {
    LOW,
    HIGH
}
