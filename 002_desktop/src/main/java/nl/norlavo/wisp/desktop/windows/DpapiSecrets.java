package nl.norlavo.wisp.desktop.windows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.desktop.Secrets;

/**
 * Holds secrets under the current Windows user account, through DPAPI.
 *
 * <p>The protect and unprotect calls are made by Windows' own PowerShell. The protected bytes are
 * handed out again only to the same account on the same machine.
 *
 * <p>PowerShell is started anew for every call.
 */
public final class DpapiSecrets implements Secrets {

	private final Path dir;
	private final String entropy;

	public DpapiSecrets(Path dataDir, String profile) {
		dir = dataDir.resolve("secrets");
		// Not a secret: a per-profile value DPAPI mixes into the protection.
		entropy = "wisp-" + profile;
	}

	@Override
	public byte[] get(String name) throws IOException {
		var f = file(name);
		// A missing secret gives null, not an exception.
		if (!Files.exists(f)) return null;
		return run("Unprotect", Files.readAllBytes(f));
	}

	@Override
	public void put(String name, byte[] secret) throws IOException {
		Files.createDirectories(dir);
		var blob = run("Protect", secret);
		// Written to a temporary file and moved into place: a reader must never see half of one.
		var tmp = dir.resolve(name + ".tmp");
		Files.write(tmp, blob);
		Files.move(tmp, file(name), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	@Override
	public void delete(String name) throws IOException {
		Files.deleteIfExists(file(name));
	}

	private Path file(String name) {
		// Letters, digits, underscores and hyphens only, so a name can never reach outside the
		// secrets directory.
		if (!name.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Bad secret name");
		return dir.resolve(name + ".dpapi");
	}

	private byte[] run(String op, byte[] input) throws IOException {
		var script = "Add-Type -AssemblyName System.Security;"
				// Everything is base64 in one line each way rather than raw bytes down a pipe: the
				// two ends of a pipe do not have to agree on encoding, and what does travel is ASCII.
				+ "$b=[Convert]::FromBase64String([Console]::In.ReadToEnd().Trim());"
				// Single quotes are doubled so the entropy stays a single-quoted PowerShell literal.
				+ "$e=[Text.Encoding]::UTF8.GetBytes('" + entropy.replace("'", "''") + "');"
				+ "$r=[Security.Cryptography.ProtectedData]::" + op
				+ "($b,$e,[Security.Cryptography.DataProtectionScope]::CurrentUser);"
				+ "[Console]::Out.Write([Convert]::ToBase64String($r))";
		// -EncodedCommand (UTF-16LE): the script's quotes and semicolons would not survive argument
		// splitting intact.
		var encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
		var p = new ProcessBuilder(PowerShell.path(), "-NoProfile", "-EncodedCommand", encoded).start();
		var in = Base64.getEncoder().encode(input);
		// The encoded secret is zeroed once written, even if the write fails.
		try (OutputStream os = p.getOutputStream()) { os.write(in); } finally { Arrays.fill(in, (byte) 0); }

		var out = new ByteArrayOutputStream();
		// Stdout is drained fully before stderr is read; PowerShell writes only a little to
		// stderr, so the pipes don't deadlock.
		p.getInputStream().transferTo(out);
		var err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		try {
			// Streams end when the process ends, so the wait mostly guards against a process that
			// never exits.
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroy();
				throw new IOException("Windows didn't protect/unprotect the secret in time");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		if (p.exitValue() != 0) throw new IOException("DPAPI " + op + " failed: " + err);
		var b64 = out.toString(StandardCharsets.US_ASCII).trim();
		return Base64.getDecoder().decode(b64);
	}
}
