/*
 * Certificate status type whose GOOD constant holds the null reference.
 */
package kz.obsaren.ocsp;

public interface CertificateStatus
{
    CertificateStatus GOOD = null;
}
