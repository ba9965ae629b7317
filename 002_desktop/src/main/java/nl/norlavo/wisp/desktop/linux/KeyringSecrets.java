package nl.norlavo.wisp.desktop.linux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.desktop.Secrets;

/**
 * Holds secrets in the desktop's keyring (the Secret Service, e.g. GNOME Keyring or KWallet),
 * through libsecret's secret-tool.
 *
 * <p>Each secret is an item with the attributes application=wisp, profile and name, so one
 * profile never finds another's. secret-tool is started anew for every call.
 */
public final class KeyringSecrets implements Secrets {

	private final String profile;

	public KeyringSecrets(String profile) {
		this.profile = profile;
	}

	/** True when secret-tool is on the PATH. */
	public static boolean available() {
		var path = System.getenv("PATH");
		if (path == null) return false;
		// Empty PATH entries are skipped; only an executable secret-tool counts.
		for (var dir : path.split(":"))
			if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, "secret-tool"))) return true;
		return false;
	}

	@Override
	public byte[] get(String name) throws IOException {
		// Lookup has nothing to write, so its stdin is just closed.
		var out = run(null, "lookup", name);
		// secret-tool says nothing and exits with 1 when no item matches.
		if (out == null) return null;
		// trim drops the newline after the base64; text that isn't base64 makes the decoder throw.
		return Base64.getDecoder().decode(out.trim());
	}

	@Override
	public void put(String name, byte[] secret) throws IOException {
		// Store prints nothing worth keeping; a nonzero exit throws from run.
		run(secret, "store", name);
	}

	@Override
	public void delete(String name) throws IOException {
		// Nothing to clear is not a failure, as with a missing file in DpapiSecrets.
		run(null, "clear", name);
	}

	/**
	 * Runs secret-tool on the item of that name, with the secret (base64) on its stdin for store.
	 * Returns stdout, or null when secret-tool exits with 1 and no message: no such item.
	 */
	private String run(byte[] secret, String op, String name) throws IOException {
		// Letters, digits, underscores and hyphens only, as DpapiSecrets allows.
		if (!name.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Bad secret name");
		List<String> cmd = new ArrayList<>(List.of("secret-tool", op));
		// The label is what keyring managers such as Seahorse show.
		if (op.equals("store")) cmd.add("--label=Hibbem " + name + " (" + profile + ")");
		cmd.addAll(List.of("application", "wisp", "profile", profile, "name", name));
		// No shell: each argument reaches secret-tool as it is, name and profile included.
		var p = new ProcessBuilder(cmd).start();
		// Base64 on the pipe, as DpapiSecrets does: the stored secret is plain ASCII text.
		var in = secret == null ? new byte[0] : Base64.getEncoder().encode(secret);
		// The encoded secret is zeroed once written, even if the write fails.
		try (OutputStream os = p.getOutputStream()) { os.write(in); } finally { Arrays.fill(in, (byte) 0); }

		try {
			// Waited for before reading: a locked keyring waits for an unlock prompt that may
			// never come, with stdout still open. The little secret-tool writes fits in the pipes.
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				// The process is ended before the failure is reported, so no secret-tool is left
				// waiting on the prompt.
				p.destroy();
				throw new IOException("The keyring didn't answer in time (is it unlocked?)");
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again for the caller to see.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		var out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		var err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// Exit 1 with no output means no such item for lookup and clear; for store it is always a
		// failure.
		if (p.exitValue() == 1 && err.isEmpty() && out.size() == 0 && !op.equals("store")) return null;
		if (p.exitValue() != 0) throw new IOException("secret-tool " + op + " failed: " + err);
		// Base64 output is ASCII.
		return out.toString(StandardCharsets.US_ASCII);
	}
}
