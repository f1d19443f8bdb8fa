package app.model;

public class User {

    public String displayName;
    public String email;
    public String photoURL;
    public String key;
    /**
     * cancelado is a boxed Boolean and may be null, and unboxing a null throws.
     */
    public Boolean cancelado;

    public User() {
    }

    public User(String displayName, String email, String photoURL, String key, Boolean cancelado) {
        this.displayName = displayName;
        this.email = email;
        this.photoURL = photoURL;
        this.key = key;
        this.cancelado = cancelado;
    }
}
