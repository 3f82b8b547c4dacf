/*
 * Persisted settings for one OpenID Connect identity provider, keyed by its name. They cover the
 * authorization, token and user-info endpoints, the client id and secret, the scopes, which claims
 * hold the email and the display name, and how far the email claim is trusted. autoGroup and
 * autoGroupLevel name a UserGroup and a level. The class holds plain getters and setters and no
 * logic.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class OidcProvider {

    private String name;
    private String authEndpoint;
    private String tokenEndpoint;
    private String clientId;
    private String clientSecret;
    private String scopes;
    private String emailClaim;
    private EmailTrust emailTrust;
    /**
     * These three flags start false, so a provider saved without setting them has them off.
     */
    private boolean accountPromptable = false;
    private boolean jwk = false;
    private UserGroup autoGroup;
    private Integer autoGroupLevel;
    private String nameClaim;
    private String userInfoEndpoint;
    private boolean logClaims = false;

    /**
     * The name is the primary key, so two providers cannot share a name, and changing it makes the
     * entity refer to a different row.
     */
    @Id
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public void setAuthEndpoint(String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getEmailClaim() {
        return emailClaim;
    }

    public void setEmailClaim(String emailClaim) {
        this.emailClaim = emailClaim;
    }

    public EmailTrust getEmailTrust() {
        return emailTrust;
    }

    public void setEmailTrust(EmailTrust emailTrust) {
        this.emailTrust = emailTrust;
    }

    @Transient
    public void setAccountPromptable(boolean accountPromptable) {
        this.accountPromptable = accountPromptable;
    }

    public boolean isAccountPromptable() {
        return accountPromptable;
    }

    @Transient
    public void setJwk(boolean jwk) {
        this.jwk = jwk;
    }

    public boolean isJwk() {
        return jwk;
    }

    @ManyToOne
    public UserGroup getAutoGroup() {
        return autoGroup;
    }

    public void setAutoGroup(UserGroup autoGroup) {
        this.autoGroup = autoGroup;
    }

    /**
     * Boxed, so it can be null when no level is set.
     */
    public Integer getAutoGroupLevel() {
        return autoGroupLevel;
    }

    public void setAutoGroupLevel(Integer autoGroupLevel) {
        this.autoGroupLevel = autoGroupLevel;
    }

    public String getNameClaim() {
        return nameClaim;
    }

    public void setNameClaim(String nameClaim) {
        this.nameClaim = nameClaim;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
    }

    public boolean isLogClaims() {
        return logClaims;
    }

    public void setLogClaims(boolean logClaims) {
        this.logClaims = logClaims;
    }

    public static enum EmailTrust {
        NONE, VERIFIED, ALWAYS
    };
}
