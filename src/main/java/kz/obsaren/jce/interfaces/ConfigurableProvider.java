package kz.obsaren.jce.interfaces;

public interface ConfigurableProvider
{
    /**
     * Variable allows security population to identify the explicit parameters
     * access to be used for the ThreadLocal version of the Elliptic Curve
     * KeyPairGenerator.
     */
    String THREAD_LOCAL_EC_IMPLICITLY_CA = "threadLocalEcImplicitlyCa";

    /**
     * Variable allows security population to identify the explicit parameters
     * access to be used for the Elliptic Curve KeyPairGenerator.
     */
    String EC_IMPLICITLY_CA = "ecImplicitlyCa";
    
    /**
     * Sets a provider parameter by name, such as one of the name constants above.
     */
    public void setParameter(String parameterName, Object parameter);
}
