/* Stand-in for the MSA OAID SDK's native library "msaoaidsec", which OaidHelper and PnApplication load: built
 * for the host by the pom with gcc. The stand-in MdidSdkHelper (Java) does the SDK's work, so this library is
 * empty: loading it is all that the callers need. */
