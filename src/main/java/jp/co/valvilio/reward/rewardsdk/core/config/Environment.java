package jp.co.valvilio.reward.rewardsdk.core.config;

/**
 * The server environment that the SDK talks to. LOCAL opens plain connections for every URL, STG
 * uses its own host verifier and socket factory, PRD keeps the connection defaults.
 */
public enum Environment {
    /**
     * The settings value must match a constant name exactly.
     */
    LOCAL,
    STG,
    PRD
}
