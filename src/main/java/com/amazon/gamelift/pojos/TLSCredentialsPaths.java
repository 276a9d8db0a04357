/*
 * Immutable holder for three TLS file path strings (certificate, certificate chain, private key),
 * filled in through a fluent builder. Callers outside the package start from builder(), set any of
 * the paths, and call build(), which passes the builder's current values to the package-private
 * constructor. Any path that is never set stays null.
 */
package com.amazon.gamelift.pojos;

import java.beans.ConstructorProperties;

/**
 * Contains paths to various TLS credentials files.
 */
public class TLSCredentialsPaths {
  private final String certificatePath;
  private final String certificateChainPath;
  private final String privateKeyPath;

  /**
   * Names the constructor arguments in order, so bean-aware libraries can map properties of the
   * same names onto them when creating an instance.
   */
  @ConstructorProperties({"certificatePath", "certificateChainPath", "privateKeyPath"})
  TLSCredentialsPaths(String certificatePath, String certificateChainPath, String privateKeyPath) {
    this.certificatePath = certificatePath;
    this.certificateChainPath = certificateChainPath;
    this.privateKeyPath = privateKeyPath;
  }

  public static TLSCredentialsPathsBuilder builder() {
    return new TLSCredentialsPathsBuilder();
  }

  public String getCertificatePath() {
    return this.certificatePath;
  }

  public String getCertificateChainPath() {
    return this.certificateChainPath;
  }

  public String getPrivateKeyPath() {
    return this.privateKeyPath;
  }

  /**
   * The builder is mutable and reusable: each build() call makes a new holder from the values set
   * so far, and a later setter call affects only holders built after it.
   */
  public static class TLSCredentialsPathsBuilder {
    private String certificatePath;

    private String certificateChainPath;

    private String privateKeyPath;

    TLSCredentialsPathsBuilder() {
    }

    public TLSCredentialsPaths.TLSCredentialsPathsBuilder certificatePath(String certificatePath) {
      this.certificatePath = certificatePath;
      return this;
    }

    public TLSCredentialsPaths.TLSCredentialsPathsBuilder certificateChainPath(String certificateChainPath) {
      this.certificateChainPath = certificateChainPath;
      return this;
    }

    public TLSCredentialsPaths.TLSCredentialsPathsBuilder privateKeyPath(String privateKeyPath) {
      this.privateKeyPath = privateKeyPath;
      return this;
    }

    public TLSCredentialsPaths build() {
      return new TLSCredentialsPaths(certificatePath, certificateChainPath, privateKeyPath);
    }

    @Override
    public String toString() {
      return "TLSCredentialsPaths.TLSCredentialsPathsBuilder(certificatePath=" + this.certificatePath + ", certificateChainPath=" + this.certificateChainPath + ", privateKeyPath=" + this.privateKeyPath + ")";
    }
  }
}
