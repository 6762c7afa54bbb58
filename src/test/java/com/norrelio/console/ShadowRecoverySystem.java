/*
 * Checks an OTA package's signature as the platform's verifyPackage does, with Bouncy Castle in
 * place of the JDK-missing PKCS7 call. It reads the 6-byte footer at the end of the file, then the
 * whole end-of-central-directory record plus comment, and rejects a missing footer, a bad record
 * or a second EOCD signature in the comment. The CMS block stored in the comment is parsed over
 * the file's bytes up to the comment-length field. Its first certificate must match a public key
 * in the device's certificate zip, and its first signer must verify. installPackage only prints a
 * line.
 */
package com.norrelio.console;

import android.content.Context;
import android.os.RecoverySystem;

import com.google.common.io.ByteStreams;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.ZipFile;

/**
 * Device stand-in: the platform's OTA package verification with the device's OTA certificates
 * (a zip of X.509 certificates, /system/etc/security/otacerts.zip on a device; the runner sets
 * it). The framework's own verifyPackage calls sun.security.pkcs.PKCS7.verify(SignerInfo,
 * InputStream), which Android's libcore has and the JDK lacks, so it cannot run under Robolectric:
 * this does the same checks (footer, end of central directory, signer certificate among the
 * device's, signature over the file up to its comment) with Bouncy Castle. Packages that carry a
 * compatibility.zip are not checked further. Installing a package (the device reboots into
 * recovery) prints one line.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
	/**
	 * Used whenever verifyPackage is called without a certificate zip of its own.
	 */
	static File sDeviceCerts;

	/**
	 * Both overloads only print; nothing reboots or installs here.
	 */
	@Implementation
	protected static void installPackage(Context context, File packageFile) {
		System.out.println("Device: install package " + packageFile);
	}

	@Implementation
	protected static void installPackage(Context context, File packageFile, boolean processed) {
		System.out.println("Device: install package " + packageFile);
	}

	@Implementation
	protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
			File deviceCertsZipFile) throws IOException, GeneralSecurityException {
		// Every offset below is counted back from this length.
		long length = packageFile.length();
		byte[] eocd;
		int signatureStart;
		try (RandomAccessFile file = new RandomAccessFile(packageFile, "r")) {
			byte[] footer = new byte[6];
			file.seek(length - 6);
			file.readFully(footer);
			// Footer bytes 2 and 3 must both be 0xff. Bytes 0–1 hold the signature start and bytes
			// 4–5 the comment size, each little-endian and counted back from the end.
			if (footer[2] != (byte) 0xff || footer[3] != (byte) 0xff) {
				throw new SignatureException("no signature in file (no footer)");
			}
			int commentSize = (footer[4] & 0xff) | ((footer[5] & 0xff) << 8);
			signatureStart = (footer[0] & 0xff) | ((footer[1] & 0xff) << 8);
			// 22 is the fixed size of the ZIP end-of-central-directory record, so eocd holds that
			// record plus the whole comment. With a comment of 1000 bytes, the last 1022 bytes are
			// read.
			eocd = new byte[commentSize + 22];
			file.seek(length - eocd.length);
			file.readFully(eocd);
		}
		if (eocd[0] != 0x50 || eocd[1] != 0x4b || eocd[2] != 0x05 || eocd[3] != 0x06) {
			throw new SignatureException("no signature in file (bad footer)");
		}
		// A second EOCD signature inside the comment would make the archive's end ambiguous, so
		// any match past the start is rejected.
		for (int i = 4; i < eocd.length - 3; i++) {
			if (eocd[i] == 0x50 && eocd[i + 1] == 0x4b && eocd[i + 2] == 0x05 && eocd[i + 3] == 0x06) {
				throw new SignatureException("EOCD marker found after start of EOCD");
			}
		}
		// The signed data stops before the 2-byte comment-length field. For a 10000-byte file with
		// a 1000-byte comment, the first 8998 bytes are signed.
		try (InputStream signed = ByteStreams.limit(new BufferedInputStream(new FileInputStream(packageFile)),
				length - (eocd.length - 22) - 2)) {
			CMSSignedDataParser block = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(),
					new CMSTypedStream(signed), Arrays.copyOfRange(eocd, eocd.length - signatureStart, eocd.length - 6));
			// The content must be read through so that its digest is computed before the signer is
			// verified.
			block.getSignedContent().drain();
			Iterator<?> certs = block.getCertificates().getMatches(null).iterator();
			if (!certs.hasNext()) {
				throw new SignatureException("signature contains no certificates");
			}
			// Only the first certificate and, below, the first signer are checked.
			X509CertificateHolder cert = (X509CertificateHolder) certs.next();
			Iterator<SignerInformation> signers = block.getSignerInfos().getSigners().iterator();
			if (!signers.hasNext()) {
				throw new SignatureException("signature contains no signedData");
			}
			PublicKey key = new JcaX509CertificateConverter().getCertificate(cert).getPublicKey();
			boolean trusted = false;
			try (ZipFile zip = new ZipFile(deviceCertsZipFile != null ? deviceCertsZipFile : sDeviceCerts)) {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				for (var entry : Collections.list(zip.entries())) {
					try (InputStream in = zip.getInputStream(entry)) {
						// Any certificate in the zip with an equal public key makes the signer
						// trusted; all entries are read either way.
						trusted |= ((X509Certificate) factory.generateCertificate(in)).getPublicKey().equals(key);
					}
				}
			}
			if (!trusted) {
				throw new SignatureException("signature doesn't match any trusted key");
			}
			if (!signers.next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
				throw new SignatureException("signature digest verification failed");
			}
		} catch (GeneralSecurityException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e);
		}
		// Progress is reported only once, at 100, and only after every check has passed.
		if (listener != null) {
			listener.onProgress(100);
		}
	}
}
