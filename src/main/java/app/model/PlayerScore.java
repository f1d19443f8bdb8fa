package app.model;

public class PlayerScore {

    public String username;
    public String email;
    /**
     * Both scores are doubles and default to 0.0 with the no-argument constructor.
     */
    public double pontuacaon;
    public double pontuacaop;

    public PlayerScore() {
    }

    public PlayerScore(String username, String email, double pontuacaon, double pontuacaop) {
        this.username = username;
        this.email = email;
        this.pontuacaon = pontuacaon;
        this.pontuacaop = pontuacaop;
    }
}
