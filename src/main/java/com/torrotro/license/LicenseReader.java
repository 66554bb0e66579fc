/*
 * Reads a signed license file and turns it into a License object. readLicense first calls
 * readLicenseData, which loads the whole file as UTF-8, finds the version line, the signature
 * marker and the terminator, and checks a DSA signature over the text between them against the hex
 * public key held in PUB_KEY. Only after that check passes does readLicense parse the verified
 * text as 'key: value' lines into a License and run its validate method. Failures in the crypto
 * setup surface as UnableToValidateLicenseException, while bad content, a failed signature or an
 * unreadable file surface as InvalidLicenseException.
 */
package com.torrotro.license;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.torrotro.license.v1.License;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.HexEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to read and verify Deploy license files.
 */
public class LicenseReader {
    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);

    /**
     * Provider name passed to KeyFactory; the Bouncy Castle provider must already be registered
     * with java.security.Security or the lookups fail with NoSuchProviderException.
     */
    private static final String SECURITY_PROVIDER = "BC";

    /**
     * The hex-encoded public key that license signatures are verified against.
     */
    public static final String PUB_KEY = "308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281807096070ddc40ba6dc6b65fddf6c76d1cb8527aa075f08550174aa69abe9fda0994a649969ffb77dce5c92405abc7976646733f5f66295b16688c43a716045d2c861ec11df8063c2d0273da0149b95f7964c7e1b2b80576611aefbd4f0ea2e5bd41472d6b0d91be09e770203588c82523855aca42141bd555fba5f44df1d97dc8";

    public static final String LICENSE_PREAMBLE = "--- License V%s ---";
    public static final String SIGNATURE_ENDING = "--- End of Signature ---";
    /**
     * The %s takes the signature algorithm name, so readLicenseData searches for '--- Signature
     * (SHA1withDSA) ---'.
     */
    public static final String SIGNATURE_PREAMBLE = "--- Signature (%s) ---";

    /**
     * MULTILINE lets ^ and $ match at line boundaries, so the version line is found wherever it
     * sits in the file; group 1 holds the digits, e.g. '1' for '--- License V1 ---'.
     */
    public static final Pattern LICENSE_PREAMBLE_REGEXP = Pattern.compile("^--- License V(\\d+) ---$", Pattern.MULTILINE);
    public static final Charset LICENSE_FILE_ENCODING = Charsets.UTF_8;

    /**
     * Pairs the preamble version with the signed content; only built after the signature has been
     * verified.
     */
    private static final class LicenseVersionAndData {
        public final String version;
        public final String data;

        public LicenseVersionAndData(String version, String data) {
            this.version = version;
            this.data = data;
        }
    }
    /**
     * Reads the whole file into memory in UTF-8, the same charset later used to turn the content
     * back into bytes for verification.
     */
    private static String readFileToString(File file) throws IOException {
        return CharStreams.toString(Files.newReaderSupplier(file, LICENSE_FILE_ENCODING));
    }

    /**
     * Hex-decodes a string into raw bytes; used for both the embedded public key and the signature
     * text taken from a license file.
     */
    public static byte[] readKey(final String data) throws IOException {
        HexEncoder hexit = new HexEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        hexit.decode(data, bos);
        return bos.toByteArray();
    }

    /**
     * Verify and read the license file.
     * @param licenseFile The file from which to read and verify the license
     * @return The parsed and verified license
     */
    public static License readLicense(final File licenseFile) {
        // The signature is checked first, so the parsing below only ever sees verified content.
        final LicenseVersionAndData licenseData = readLicenseData(licenseFile);

        License license = null;
        if ("1".equals(licenseData.version)) {
            license = new License();
            // String.split drops trailing empty strings, so the line ending left before the
            // signature marker adds no empty line, but a blank line inside the content fails the
            // pattern below and is rejected.
            String[] lines = licenseData.data.split("\r?\n");
            // The key is everything before the first colon and the value follows at least one
            // whitespace: 'a: b' gives key 'a' and value 'b', while 'a:b' or 'a: ' do not match.
            Pattern p = Pattern.compile("^([^:]+):\\s+(.+)$");

            for (String line : lines) {
                Matcher matches = p.matcher(line);
                if (!matches.matches()) {
                    throw new InvalidLicenseException(String.format("Unrecognized line '%s' in license file %s", line, licenseFile));
                }

                String key = matches.group(1);
                String value = matches.group(2);
                // setProperty reports false for a key the License does not recognise, which makes
                // the whole file invalid.
                if (!license.setProperty(key, value)) {
                    throw new InvalidLicenseException(String.format("Unknown key '%s' in license file %s", key, licenseFile));
                }
            }

            // validate signals missing or malformed values with NullPointerException or
            // IllegalArgumentException; both are rethrown as InvalidLicenseException naming the
            // file.
            try {
                license.validate();
            } catch (NullPointerException ex) {
                throw new InvalidLicenseException(String.format("Invalid value in license file %s, %s", licenseFile, ex.getMessage()));
            }  catch (IllegalArgumentException ex) {
                throw new InvalidLicenseException(String.format("Invalid value in license file %s, %s", licenseFile, ex.getMessage()));
            }
        } else {
            // Only version 1 is understood; any other version is rejected even though its
            // signature verified.
            throw new InvalidLicenseException(String.format("Unrecognized license version '%s' in license file %s", licenseData.version, licenseFile));
        }

        return license;
    }

    /**
     * Returns the version and signed content, or throws; it never returns null.
     */
    public static LicenseVersionAndData readLicenseData(File licenseFile) {
        try {
            Signature sig = Signature.getInstance("SHA1withDSA", "BC");

            KeyFactory kf = KeyFactory.getInstance("DSA", SECURITY_PROVIDER);
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(readKey(PUB_KEY)));
            // initVerify must come before the update and verify calls below.
            sig.initVerify(publicKey);

            String data = readFileToString(licenseFile);
            log.debug("License file {} contents: {}", licenseFile, data);

            // One ending is chosen for the whole file: if any CRLF is present, every marker is
            // searched for with CRLF after it.
            final String lineEnding = data.contains("\r\n") ? "\r\n" : "\n";
            Matcher versionMatcher = LICENSE_PREAMBLE_REGEXP.matcher(data);
            if (!versionMatcher.find()) {
                throw new InvalidLicenseException(String.format("License file '%s' missing preamble", licenseFile));
            }

            String licenseVersion = versionMatcher.group(1);
            log.info("Reading version {} license file", licenseVersion);

            // getAlgorithm returns the name requested above, so this marker is '--- Signature
            // (SHA1withDSA) ---' followed by the chosen line ending.
            final String sigPreamble = String.format(LicenseReader.SIGNATURE_PREAMBLE, sig.getAlgorithm()) + lineEnding;

            // indexOf takes the first occurrence of each marker.
            final int sigOffset = data.indexOf(sigPreamble);
            if (sigOffset == -1) {
                throw new InvalidLicenseException(String.format("License file '%s' missing signature start", licenseFile));
            }

            final int terminatorOffset = data.indexOf(SIGNATURE_ENDING + lineEnding);
            if (terminatorOffset == -1) {
                throw new InvalidLicenseException(String.format("License file '%s' missing signature terminator", licenseFile));
            }

            // Content starts just after the version line's ending: with '--- License V1 ---' at
            // offset 0 and '\n' endings, end() is 18 and the content begins at 19.
            final int preambleLength = versionMatcher.end() + lineEnding.length();
            final int licensePreambleLength = sigPreamble.length();

            // The signed content runs up to the signature marker, including the line ending before
            // it; the signature text lies between the marker's end and the terminator.
            final String licenseContent = data.substring(preambleLength, sigOffset);
            final String signature = data.substring(sigOffset + licensePreambleLength, terminatorOffset);

            log.debug("License content length: {} Signature length: {}", licenseContent.length(), signature.length());
            // The content is turned back into UTF-8 bytes, the charset the file was read in,
            // before it is fed to the verifier.
            sig.update(licenseContent.getBytes(LICENSE_FILE_ENCODING));
            byte[] sigdata = readKey(signature);
            if (!sig.verify(sigdata)) {
                throw new InvalidLicenseException(String.format("License file '%s' is not valid. Signature could not be verified.", licenseFile));
            }

            return new LicenseVersionAndData(licenseVersion, licenseContent);

        } catch (NoSuchProviderException e) {
            log.error("Security Provider not found. Installed providers: {} (Error: {})", Security.getProviders(), e.getMessage());
            throw new UnableToValidateLicenseException(String.format("Unable to validate license file '%s'", licenseFile), e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Algorithm not found. Available algorithms: {}", Security.getAlgorithms("Signature"));
            throw new UnableToValidateLicenseException(String.format("Unable to validate license file '%s'", licenseFile), e);
        } catch (InvalidKeySpecException e) {
            throw new UnableToValidateLicenseException(String.format("Could not read key while checking license file '%s'", licenseFile), e);
        } catch (InvalidKeyException e) {
            throw new UnableToValidateLicenseException(String.format("Invalid key while checking license file '%s'", licenseFile), e);
        } catch (SignatureException e) {
            throw new InvalidLicenseException(String.format("Unable to read signature from license file '%s'", licenseFile), e);
        } catch (IOException e) {
            throw new InvalidLicenseException(String.format("Unable to read license file '%s'", licenseFile), e);
        }
    }
}
