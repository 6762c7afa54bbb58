/*
 * Stand-in for the SCEP certificate authority that CertificateManagerService enrols at (a
 * certificate's provider {"type":"SCEP","url":"http://127.0.0.1:8190/scep"}). jscep's own server,
 * org.jscep.server.ScepServlet, on Jetty at 127.0.0.1:8190/scep, with a CA made at start (its key
 * is never stored). It issues at once for a request whose challenge password is
 * CHALLENGE_PASSWORD below, with the request's subject, key and extensions, and refuses any other
 * (failInfo badRequest).
 */
package com.norrelio.console;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ScepServerStandIn extends ScepServlet {
	public static final int PORT = 8190;
	public static final String CHALLENGE_PASSWORD = "console-scep-enrol";
	private static final long DAY_MILLIS = 86400000L;

	private final KeyPair mCaKey;
	private final X509Certificate mCa;
	private final AtomicLong mSerial = new AtomicLong(System.currentTimeMillis());
	private final Map<BigInteger, X509Certificate> mIssued = new ConcurrentHashMap<>();
	private final Map<TransactionId, X509Certificate> mTransactions = new ConcurrentHashMap<>();

	public static Server start() throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(PORT);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ScepServerStandIn()), "/scep/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	private ScepServerStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mCaKey = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Console SCEP CA (throw-away)");
		mCa = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(mSerial.getAndIncrement()), new Date(now - DAY_MILLIS), new Date(now + 3650 * DAY_MILLIS),
				name, mCaKey.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
						| KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
				.build(signer()));
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(mCaKey.getPrivate());
	}

	@Override
	protected Set<Capability> doCapabilities(String identifier) {
		return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.SHA_1, Capability.AES,
				Capability.TRIPLE_DES);
	}

	@Override
	protected List<X509Certificate> doGetCaCertificate(String identifier) {
		return Collections.singletonList(mCa);
	}

	@Override
	protected List<X509Certificate> getNextCaCertificate(String identifier) {
		return Collections.emptyList();
	}

	@Override
	protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) throws Exception {
		X509Certificate cert = mIssued.get(serial);
		if (cert == null) throw new OperationFailureException(FailInfo.badCertId);
		return Collections.singletonList(cert);
	}

	@Override
	protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId transId)
			throws Exception {
		X509Certificate cert = mTransactions.get(transId);
		if (cert == null) throw new OperationFailureException(FailInfo.badCertId);
		return Collections.singletonList(cert);
	}

	@Override
	protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) throws Exception {
		// Issuer and serial are ignored, and each call signs a new CRL that lists no revoked
		// certificate. A CA answering a SCEP GetCRL request lists the certificates it has revoked.
		return new JcaX509CRLConverter().getCRL(new JcaX509v2CRLBuilder(mCa, new Date()).build(signer()));
	}

	@Override
	protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender,
			TransactionId transId) throws Exception {
		Attribute[] password = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		if (password.length != 1 || !(password[0].getAttrValues().getObjectAt(0) instanceof ASN1String)
				|| !CHALLENGE_PASSWORD.equals(((ASN1String) password[0].getAttrValues().getObjectAt(0)).getString())) {
			throw new OperationFailureException(FailInfo.badRequest);
		}
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(
				mCa.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(mSerial.getAndIncrement()),
				new Date(now - DAY_MILLIS), new Date(now + 365 * DAY_MILLIS), csr.getSubject(),
				csr.getSubjectPublicKeyInfo());
		for (Attribute request : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
			Extensions extensions = Extensions.getInstance(request.getAttrValues().getObjectAt(0));
			for (var oid : extensions.getExtensionOIDs()) {
				builder.addExtension(extensions.getExtension(oid));
			}
		}
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
		mIssued.put(cert.getSerialNumber(), cert);
		mTransactions.put(transId, cert);
		return Collections.singletonList(cert);
	}

	@Override
	protected PrivateKey getRecipientKey() {
		return mCaKey.getPrivate();
	}

	@Override
	protected X509Certificate getRecipient() {
		return mCa;
	}

	@Override
	protected PrivateKey getSignerKey() {
		return mCaKey.getPrivate();
	}

	@Override
	protected X509Certificate getSigner() {
		return mCa;
	}

	@Override
	protected X509Certificate[] getSignerCertificateChain() {
		return new X509Certificate[] {mCa};
	}
}
