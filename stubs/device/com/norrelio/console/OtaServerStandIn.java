/*
 * Stand-in for the OTA update server that SystemUpdateManagerService asks for a firmware
 * collection (the policy's otaServer, e.g. http://127.0.0.1:8181/firmwares.json) and downloads the
 * chosen firmware's link from. A static file server on 127.0.0.1 over stubs/device/ota/: its files
 * as they are, and each of its folders as a package of the same name plus ".zip", zipped and signed
 * at start as Android signs OTA packages (whole-file signature: a PKCS#7 block in the zip comment)
 * with a key made for this run, which is never stored. start() returns a zip of that key's
 * certificate, the device's OTA certificates that RecoverySystem.verifyPackage trusts.
 */
package com.norrelio.console;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OtaServerStandIn {
	public static final int PORT = 8181;
	static final File FOLDER = new File("stubs/device/ota");

	/** Starts the server and returns the device's OTA certificates (a zip of the signing certificate). */
	public static File start() throws Exception {
		Path packages = Files.createTempDirectory("ota-packages");
		packages.toFile().deleteOnExit();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Console OTA stand-in (throw-away)");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name,
				key.getPublic()).build(signer));
		for (File dir : FOLDER.listFiles(File::isDirectory)) {
			File zip = new File(packages.toFile(), dir.getName() + ".zip");
			Files.write(zip.toPath(), sign(zip(dir.toPath()), signer, cert));
			zip.deleteOnExit();
		}
		File certs = File.createTempFile("otacerts", ".zip");
		certs.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(certs))) {
			out.putNextEntry(new ZipEntry("testkey.x509.pem"));
			out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
					.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			File file = new File(packages.toFile(), path);
			if (!file.isFile()) file = new File(FOLDER, path);
			if (path.contains("/") || !file.isFile()
					|| !List.of("GET", "HEAD").contains(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String etag;
			try {
				etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
					: path.endsWith(".zip") ? "application/zip" : "application/octet-stream");
			if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return certs;
	}

	/** The files under dir as a zip, with their paths relative to dir. */
	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(file));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Android's whole-file signature: a detached PKCS#7 signature over the zip up to its comment
	 * length, then the comment: the signature block and a 6-byte footer (offset of the block from
	 * the end, 0xff 0xff, comment size). The zip must have no comment yet.
	 */
	private static byte[] sign(byte[] zip, ContentSigner signer, X509Certificate cert) throws Exception {
		byte[] signed = Arrays.copyOf(zip, zip.length - 2);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(true).build(signer, cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		byte[] block = generator.generate(new CMSProcessableByteArray(signed), false).getEncoded("DER");
		int size = block.length + 6;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(signed);
		writeShort(out, size);
		out.write(block);
		writeShort(out, size);
		out.write(0xff);
		out.write(0xff);
		writeShort(out, size);
		return out.toByteArray();
	}

	private static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}
}
