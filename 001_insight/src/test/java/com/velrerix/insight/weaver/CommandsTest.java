/*
 * The first test compiles a class at run time, packs it in a jar whose manifest names it as main
 * class, and runs it through BootstrapMain. The second generates an AES key line, loads it by file
 * path into AES transformer factories with and without a user in the URI, and round-trips a string
 * through a serial encoder chained with AES encryption.
 */
package com.velrerix.insight.weaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.AgentTestSupport;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.encode.impl.MappedEncodeHeaders;
import com.velrerix.insight.agent.dispatch.encode.impl.serial.SerialEncoderFactory;
import com.velrerix.insight.agent.dispatch.transform.impl.AbstractCryptoEncodingTransformerFactory;
import com.velrerix.insight.agent.dispatch.transform.impl.StreamTransformingEncoderFactory;
import com.velrerix.insight.agent.dispatch.transform.impl.aes.AesEncodingTransformerFactory;
import com.velrerix.insight.weaver.boot.BootstrapMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandsTest {
    @BeforeClass
    public static void startAgent() {
        AgentTestSupport.init();
    }

    @Test
    public void bootstrapRunsTheMainClassOfTheAppJarWithTheRemainingArguments() throws Exception {
        File dir = Files.createTempDirectory("boot").toFile(), source = new File(dir, "Hello.java"), jar = new File(dir, "hello.jar");
        // Hello's main stores its arguments joined by commas, followed by whether the thread's
        // context class loader is the one that loaded Hello, in a system property the test reads
        // after main returns.
        Files.write(source.toPath(), ("public class Hello { public static void main(String[] args) {"
                + " System.setProperty(\"hello.args\", String.join(\",\", args)"
                + " + (Thread.currentThread().getContextClassLoader() == Hello.class.getClassLoader())); } }").getBytes(StandardCharsets.UTF_8));
        // The compiler returns 0 on success, writing Hello.class into dir beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Hello");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Hello.class"));
            out.write(Files.readAllBytes(new File(dir, "Hello.class").toPath()));
        }

        // The expected "a,-iam,btrue" shows that -ibj and -iaj with their values are consumed,
        // that everything from "a" on, -iam included, reaches Hello unchanged, and that Hello runs
        // with its own loader as context class loader.
        BootstrapMain.main(new String[] { "-ibj", dir.getPath(), "-iaj", jar.getPath(), "a", "-iam", "b" });
        assertEquals("a,-iam,btrue", System.getProperty("hello.args"));
    }

    @Test
    public void generatedKeyIsWhatTheAesChainEncryptsWith() throws Exception {
        File keys = File.createTempFile("crypto-keys", ".pub");
        PrintStream stdout = System.out;
        try (PrintStream out = new PrintStream(keys)) {
            // The generator prints its key line, so output goes to the keys file until finally
            // restores it.
            System.setOut(out);
            AbstractCryptoEncodingTransformerFactory.main(new String[] { "aes" });
        } finally {
            System.setOut(stdout);
        }
        String line = new String(Files.readAllBytes(keys.toPath())).trim();
        assertTrue(line.startsWith("ssh-aes "));

        AesEncodingTransformerFactory aes = new AesEncodingTransformerFactory();
        // The keys file is given as the URI's path.
        aes.setTransformerURI(new URI("aes://ignored" + keys.toURI().getPath()));
        StreamTransformingEncoderFactory chain = new StreamTransformingEncoderFactory(new SerialEncoderFactory(new URI("serial://ignored")), aes);
        // The key parsed from the line must be the bytes the factory encrypts with.
        assertArrayEquals(AbstractCryptoEncodingTransformerFactory.parseCryptoKeyEntry(line).getKeyData(),
                          aes.getCipherConfiguration().getEncryptionKey().getEncoded());
        AesEncodingTransformerFactory byUser = new AesEncodingTransformerFactory();   // the key line's user, any host
        // Puts the current user's name before the host; the same key must come out.
        byUser.setTransformerURI(new URI("aes://" + System.getProperty("user.name") + "@ignored" + keys.toURI().getPath()));
        byUser.createEncodingTransformer();
        assertArrayEquals(aes.getCipherConfiguration().getEncryptionKey().getEncoded(), byUser.getCipherConfiguration().getEncryptionKey().getEncoded());

        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        ((StreamEncoder) chain.createEncoder()).encodeObject(encrypted, "secret text", true);
        // ISO-8859-1 maps each byte to one char, so this checks the raw encrypted bytes for the
        // plain text.
        assertFalse(new String(encrypted.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret text"));
        // Decoding the same bytes with fresh headers must give back the original string.
        assertEquals("secret text", ((StreamDecoder) chain.createDecoder()).decodeObject(new MappedEncodeHeaders(),
                new ByteArrayInputStream(encrypted.toByteArray()), true));
    }
}
