/*
 * A CertificateStatus with no fields or behaviour of its own.
 */
package kz.obsaren.ocsp;

public class UnknownStatus implements CertificateStatus {
}
