package com.beltatro.university.oidc;

/**
 * OpenID Connect settings read by ActivityStudentLogin.doLogin(). The implicit flow is the default
 * because its redirect carries the id token, from which AuthenticatorActivity takes the matricola.
 */
public class Config {

    public enum Flows { AuthorizationCode, Implicit, Hybrid }

    public static Flows flowType = Flows.Implicit;

    public static String[] scopes = {"openid", "profile"};
}
