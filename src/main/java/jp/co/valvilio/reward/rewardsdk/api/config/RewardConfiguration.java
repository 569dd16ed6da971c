package jp.co.valvilio.reward.rewardsdk.api.config;

/**
 * Options an app may set on the SDK. Client error logging is off until the app turns it on.
 */
public class RewardConfiguration {

    /**
     * The flag lives only in memory, so each new process starts with it false.
     */
    private static RewardConfiguration instance;

    private boolean clienterror = false;

    private RewardConfiguration() {
    }

    public static synchronized RewardConfiguration getInstance() {
        if (instance == null) {
            instance = new RewardConfiguration();
        }
        return instance;
    }

    /**
     * @return true when client errors are posted to the reward server
     */
    public boolean isClienterror() {
        return clienterror;
    }

    /**
     * @param clienterror true to post client errors to the reward server
     */
    public void setClienterror(final boolean clienterror) {
        this.clienterror = clienterror;
    }
}
