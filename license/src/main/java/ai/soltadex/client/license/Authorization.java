/*
 * Holds the four fields serialized as an authorization request's JSON body.
 */
package ai.soltadex.client.license;

public record Authorization(String licenseKey, String deploymentName, String tenantSubdomain, String action) {

}
