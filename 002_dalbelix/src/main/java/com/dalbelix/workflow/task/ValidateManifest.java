/*
 * Checks a manifest that lists data files and their MD5 checksums, on local disk or in a cloud
 * store whose paths start with "s3:", and returns the task variables id, date, time and files.
 * start reads the settings and execute runs exec off the caller's thread. exec needs exactly one
 * manifest matching the configured name and fetches it if remote. It then reads the listed files,
 * can wait for them to stop changing and compares checksums. Finally it checks the required name
 * patterns and takes id, date and time from the manifest name. Fields set while fetching the
 * manifest decide whether later steps look at the local disk or at the store, and cleanup removes
 * the temporary local copy.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ValidateManifest extends AsyncTask.AbstractAsyncTask {
	private static final String S3_PREFIX = "s3:/";

	private String _manifest = null;
	private String _manifestPattern = null;
	private Set<String> _requiredFiles = null;
	private Set<String> _ignoredPatterns = null;
	/**
	 * When this is empty after start, waitForAllFiles returns at once without looking at the
	 * files.
	 */
	private Optional<Duration> _fileArrivalTimeout = null;
	private Optional<Duration> _fileArrivalPollInterval = null;

	/**
	 * Reset by every exec and filled by checkManifest in manifest order, leaving out ignored
	 * names; checkRequiredFiles and the "files" output both read it.
	 */
	private List<File> _allFiles = null;
	private String _id = null;
	private String _date = null;
	private String _time = null;
	/**
	 * Non-null only when the manifest came from the store; exec uses it to choose the "s3:/"
	 * prefix, and cleanup deletes the file.
	 */
	private File _s3LocalManifest = null;
	private String _s3ManifestPath = null;
	/**
	 * Set only for a remote manifest; getChecksum, checkManifest and getAllFileModTimes treat null
	 * as meaning the local disk.
	 */
	private String _s3ParentPath = null;
	private String _manifestName = null;
	private boolean _validateChecksums = true;
	
	private CloudStoreUtils _cloudStoreUtils = null;
	
	
	@Override
	public void start() {
		_manifest = getString("manifest");
		_manifestPattern = getString("manifest_pattern", null);
		// A missing setting becomes an empty set, so checkRequiredFiles passes without checking
		// anything.
		_requiredFiles = getOptionalSet("required_files");
		if (null == _requiredFiles) {
			_requiredFiles = new HashSet<String>();
		}
		_ignoredPatterns = getOptionalSet("ignored_files");
		if (null == _ignoredPatterns) {
			_ignoredPatterns = new HashSet<String>();
		}

		// By default, manifest checksums are validated, unless explicitly specified
		// otherwise
		_validateChecksums = getBoolean("validate_checksums", true);

		// Built from the optional store settings; only remote manifests and data files use it.
		_cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
				getString("gs_config", null));

		_fileArrivalTimeout = getOptionalTypedValue("file_arrival_timeout",
				Duration.class);
		_fileArrivalPollInterval = getOptionalTypedValue(
				"file_arrival_poll_interval", Duration.class);
	}

	@Override
	public CompletableFuture<ResponseAction> execute() {
		// exec returns null after any failed check, which becomes a task failure; otherwise its
		// map becomes the set response.
		return submit(new Callable<ResponseAction>() {
			@Override
			public ResponseAction call() throws Exception {
				Map<String, Set<String>> results = exec();
				if (null == results) {
					return TaskOutput.fail;
				} else {
					return createSetResponse(results);
				}
			}
		});
	}

	
	@Override
	public CompletableFuture<Void> cleanup() {
		// Nulling the field after deletion makes a repeated cleanup a no-op.
		if (null != _s3LocalManifest) {
			_s3LocalManifest.delete();
			_s3LocalManifest = null;
		}
		return CompletableFuture.completedFuture(null);
	}

	
	/**
	 * The order matters: checkManifest fills _allFiles, which checkRequiredFiles reads, and
	 * parseManifestName runs last so id, date and time are only set for a valid manifest.
	 */
	private Map<String, Set<String>> exec() throws Exception {
		_allFiles = new ArrayList<>();

		// No match or more than one match fails with an error, because only one manifest can be
		// processed per run.
		List<String> manifestFiles = findMatchingManifests();
		if (manifestFiles.isEmpty()) {
			error("Manifest file '" + _manifest + "' does not exist");
			return null;
		} else if (manifestFiles.size() > 1) {
			error("Cannot process more than one manifest file.  Found "
					+ manifestFiles.size() + " that match '" + _manifest + "'");
			return null;
		}

		File manifest = downloadManifest(manifestFiles.get(0));

		if (!checkManifest(manifest)) {
			return null;
		}

		if (!checkRequiredFiles()) {
			return null;
		}

		if (!parseManifestName(manifest)) {
			return null;
		}

		Map<String, Set<String>> vars = new HashMap<String, Set<String>>();
		// If the pattern yields an empty ID, the manifest name without its extension is used
		// instead.
		if (StringUtils.isEmpty(_id)) {
			_id = _manifestName;
		}
		setVar(vars, "id", _id);
		setVar(vars, "date", _date);
		setVar(vars, "time", _time);

		// The TreeSet sorts the paths and folds a file listed twice into one entry.
		Set<String> allFiles = new TreeSet<String>();
		String prefix = "";
		if (null != _s3LocalManifest) {
			prefix = S3_PREFIX;
		}
		for (File f : _allFiles) {
			allFiles.add(prefix + f.getAbsolutePath());
		}
		vars.put("files", allFiles);

		return vars;
	}

	
	private File downloadManifest(String manifestFile) throws Exception {
		// For a remote manifest the data files are resolved against "/bucket/parent-of-key". For
		// bucket b and key dir/m.txt this gives "/b/dir", and a key with no directory gives "/b/".
		if (manifestFile.startsWith("s3:")) {
			_s3LocalManifest = FileUtils.createTempFile();
			_s3ManifestPath = manifestFile;
			String bucketName = _cloudStoreUtils.getBucket(_s3ManifestPath);
			String keyName = _cloudStoreUtils.getObjectKey(_s3ManifestPath);
			String parentPath = new File(keyName).getParent();
			if (null == parentPath) {
				parentPath = "";
			}
			_s3ParentPath = "/" + bucketName + "/" + parentPath;
			// The manifest name has its extension removed before parseManifestName matches it
			// against the pattern.
			_manifestName = FileUtils
					.removeExtension(new File(_s3ManifestPath).getName());
			_cloudStoreUtils.downloadFile(manifestFile, _s3LocalManifest);
			return _s3LocalManifest;
		} else {
			File manifest = new File(manifestFile);
			_manifestName = FileUtils
					.removeExtension(new File(manifestFile).getName());
			return manifest;
		}
	}

	private List<String> findMatchingManifests() throws Exception {
		List<String> files = new ArrayList<>();

		// The "s3:" prefix picks the store lookup; local matches are turned into absolute path
		// strings so both branches return the same kind of list.
		if (_manifest.startsWith("s3:")) {
			Set<String> cloudFiles = _cloudStoreUtils
					.findMatchingServiceFiles(_manifest);
			files.addAll(cloudFiles);
		} else {
			List<File> localFiles = FileUtils.findMatchingFiles(_manifest);
			for (File f : localFiles) {
				files.add(f.getAbsolutePath());
			}
		}

		return files;
	}

	private void setVar(Map<String, Set<String>> vars, String name, String value) {
		vars.put(name, Collections.singleton(value));
	}

	private boolean parseManifestName(File manifest) throws Exception {
		String manifestName = _manifestName;

		// Defaults, used when no pattern is set or a placeholder is absent: the id is the manifest
		// name, and the date and time come from the manifest's modification time.
		_id = manifestName;
		Date manifestDate = null;
		if (null != _s3LocalManifest) {
			// The store's modification time is preferred for a remote manifest; when it gives
			// none, the temporary copy's local time is used.
			manifestDate = _cloudStoreUtils.getLastModifiedTime(_s3ManifestPath);
		}
		if (null == manifestDate) {
			manifestDate = new Date(manifest.lastModified());
		}
		_date = new SimpleDateFormat("yyyyMMdd").format(manifestDate);
		_time = new SimpleDateFormat("HHmmss").format(manifestDate);

		if (StringUtils.isEmpty(_manifestPattern)) {
			return true;
		}

		// The pattern is split into literal parts and %NAME% placeholders. For "in_%ID%_v2" the
		// parts are "in_", "%ID%" and "_v2". Each round reads the literal before a "%", then the
		// name up to the closing "%".
		StringReader reader = new StringReader(_manifestPattern);

		List<String> parts = new ArrayList<>();
		String part = null;
		reader.mark(0);
		while (null != (part = StringUtils.upTo(reader, "%"))) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
			part = StringUtils.upTo(reader, "%");
			if (!part.isEmpty()) {
				parts.add("%" + part + "%");
			}
			reader.mark(0);
		}
		// upTo drops the literal after the last placeholder, as no "%" ends it, so it is read
		// again from the mark.
		reader.reset();
		part = StringUtils.remainder(reader);
		if (!part.isEmpty()) {
			parts.add(part);
		}

		// A one-element array so parseValue can move the shared position forward. For name
		// "in_abc_v2" and the parts above: "in_" moves the offset to 3, %ID% reads "abc" and stops
		// at 6, and "_v2" matches at 6.
		int[] offset = { 0 };
		for (int i = 0; i < parts.size(); i++) {
			part = parts.get(i);
			if (part.equals("%ID%")) {
				_id = parseValue(manifestName, i, parts, offset);
				if (null == _id) {
					return false;
				}
			} else if (part.equals("%DATE%")) {
				_date = parseValue(manifestName, i, parts, offset);
				if (null == _date) {
					return false;
				}
			} else if (part.equals("%TIME%")) {
				_time = parseValue(manifestName, i, parts, offset);
				if (null == _time) {
					return false;
				}
			} else {
				// A literal must appear exactly at the current position; otherwise the name does
				// not fit the pattern.
				if (!manifestName.startsWith(part, offset[0])) {
					error("manifest name '" + manifestName
							+ "' does not match pattern '" + _manifestPattern);
					return false;
				}
				offset[0] += part.length();
			}
		}
		return true;
	}

	/**
	 * A placeholder's value runs from the offset to the first occurrence of the next part,
	 * searched from one past the offset so the value has at least one character. A placeholder in
	 * last place takes the rest of the name. When the next part is not found, an error is logged
	 * and null is returned.
	 */
	private String parseValue(String manifestName, int partIndex,
			List<String> parts, int[] offset) {
		String value = null;
		if (partIndex < parts.size() - 1) {
			String nextPart = parts.get(partIndex + 1);
			int nextPartOffset = manifestName.indexOf(nextPart, offset[0] + 1);
			if (nextPartOffset >= 0) {
				value = manifestName.substring(offset[0], nextPartOffset);
				offset[0] = nextPartOffset;
			}
		} else {
			value = manifestName.substring(offset[0]);
		}
		if (null == value) {
			error("manifest name '" + manifestName + "' does not match pattern '"
					+ _manifestPattern);
			return null;
		}
		return value;
	}

	
	
	/**
	 * Only file names are compared, not paths. Each pattern becomes a regex that must match the
	 * whole name: "?" matches one character, "*" matches any run, and other characters
	 * keep their regex meaning. Ignored files are not in the list and cannot satisfy a pattern.
	 */
	private boolean checkRequiredFiles() {
		if (null == _requiredFiles || _requiredFiles.isEmpty()) {
			return true;
		}

		List<String> files = new ArrayList<>();
		for (File f : _allFiles) {
			files.add(f.getName());
		}

		// The first pattern that matches no listed file name fails the whole check.
		for (String requiredPattern : _requiredFiles) {
			boolean found = false;
			for (String file : files) {
				if (StringUtils.matches(file, requiredPattern)) {
					found = true;
					break;
				}
			}
			if (!found) {
				error("Required file matching '" + requiredPattern
						+ "' not found in manifest '" + _manifest + "'");
				return false;
			}
		}

		return true;
	}

	private boolean checkManifest(File manifest) throws Exception {
		info("Validating manifest '" + _manifestName + "'");

		File manifestDir = null;
		// Data file names in the manifest are relative to the manifest's own directory, or to the
		// store parent path for a remote manifest.
		if (null == _s3ParentPath) {
			manifestDir = manifest.getParentFile();
		} else {
			manifestDir = new File(_s3ParentPath);
		}

		List<String> lines = FileUtils.readLines(manifest);
		boolean skipHeader = true;
		int lineNum = 0;

		Map<File, String> md5checksums = new HashMap<>();

		for (String line : lines) {
			lineNum++;

			// skip header line
			if (skipHeader) {
				skipHeader = false;
				continue;
			}

			String[] fileAndMd5 = StringUtils.split(line, '|');
			// Each data line must split on "|" into exactly a file name and a checksum; any other
			// count fails the manifest.
			if (fileAndMd5.length != 2) {
				error("Manifest '" + _manifestName
						+ "' did not contain 2 fields on line " + lineNum);
				return false;
			}

			String file = fileAndMd5[0].trim();
			// Ignored names are dropped here, so they are neither waited for, checksummed nor
			// listed in the output.
			if (!ignoreFile(file)) {
				File dataFile = new File(manifestDir, file);
				_allFiles.add(dataFile);
				// Keyed by File, which compares by path, so a file listed twice keeps only its
				// last checksum.
				md5checksums.put(dataFile, fileAndMd5[1].trim());
			}
		}

		// Waiting comes before checksums so that files still being written are not hashed early.
		if (!waitForAllFiles()) {
			error("Data files in manifest did not appear before timeout");
			return false;
		}

		// validate MD5 checksum, if not disabled explicitly
		if (_validateChecksums) {
			if (!validateAllChecksums(md5checksums)) {
				return false;
			}
		}

		info("Manifest '" + _manifestName + "' successfully validated");
		return true;
	}

	private boolean ignoreFile(String filename) {
		for (String pattern : _ignoredPatterns) {
			if (StringUtils.matches(filename, pattern)) {
				return true;
			}
		}
		return false;
	}

	private boolean validateAllChecksums(Map<File, String> md5checksums)
			throws Exception {
		// Missing files are reported here: getChecksum gives null for a missing local file.
		for (Map.Entry<File, String> entry : md5checksums.entrySet()) {
			File file = entry.getKey();
			String filename = file.getName();
			debug("Validating MD5 checksum for '" + filename + "'");
			String expectedMD5 = entry.getValue();
			String md5 = getChecksum(file);
			if (null == md5) {
				error("Did not find data file '" + filename
						+ "' listed in manifest '" + _manifestName + "'");
				return false;
			} else if (!md5.toUpperCase().equals(expectedMD5.toUpperCase())) {
				error("MD5 mismatch for file '" + filename
						+ "' listed in manifest '" + _manifestName + "'");
				return false;
			}
		}
		return true;
	}
	
	private String getChecksum(File file) throws Exception {
		String md5 = null;
		if (null == _s3ParentPath) {
			if (file.exists()) {
				md5 = FileUtils.computeMd5(file);
			}
		} else {
			md5 = _cloudStoreUtils.getMd5FromServiceFile(S3_PREFIX
					+ file.getAbsolutePath());
		}
		return md5;
	}

	private boolean waitForAllFiles() throws Exception {
		if (!_fileArrivalTimeout.isPresent()) {
			return true;
		}

		// Modification-time snapshots are compared until every file exists and none has changed
		// between two of them, or the timeout passes.
		long now = System.currentTimeMillis();
		long startTime = now;
		long endTime = now + _fileArrivalTimeout.get().msec();

		long pollInterval = -1;
		if (_fileArrivalPollInterval.isPresent()) {
			pollInterval = _fileArrivalPollInterval.get().msec();
		}
		// A missing or negative poll interval becomes 1000 ms.
		if (pollInterval < 0) {
			pollInterval = 1000;
		}

		info("Waiting for all data files in the manifest to arrive");
		// The first comparison happens straight after this snapshot with no sleep, so files that
		// are present and not being written pass at once.
		Map<String, Long> initModTimes = getAllFileModTimes(_allFiles);
		// startTime holds the start of the last round, so one more round can begin just after the
		// deadline before the loop ends.
		while (startTime <= endTime) {
			startTime = System.currentTimeMillis();
			info("Checking that manifest files exist");
			Map<String, Long> modTimes = getAllFileModTimes(_allFiles);
			if (allFilesUnchanging(initModTimes, modTimes)) {
				return true;
			}

			initModTimes = modTimes;
			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	private boolean allFilesUnchanging(Map<String, Long> modTimes1,
			Map<String, Long> modTimes2) {
		// Any missing file (no entry, or -1) or any newer time in the second snapshot means not
		// settled. For example, 100 then 100 passes, and 100 then 150 fails.
		for (Map.Entry<String, Long> entry : modTimes1.entrySet()) {
			Long time2 = modTimes2.get(entry.getKey());
			if (null == time2) {
				return false;
			}
			long timeA = time2;
			if (timeA < 0) {
				return false;
			}
			long timeB = entry.getValue();
			if (timeB < 0) {
				return false;
			}
			if (timeA > timeB) {
				return false;
			}
		}
		return true;
	}

	private Map<String, Long> getAllFileModTimes(List<File> files)
			throws Exception {
		Map<String, Long> map = new HashMap<>();
		for (File f : files) {
			// -1 marks a file that does not exist locally, or that has no modification time in the
			// store.
			long time = -1;
			if (null == _s3ParentPath) {
				if (f.exists()) {
					time = f.lastModified();
				}
			} else {
				Date s3Time = _cloudStoreUtils
						.getLastModifiedTime(S3_PREFIX + f.getAbsolutePath());
				if (null != s3Time) {
					time = s3Time.getTime();
				}
			}
			// Keyed by absolute path, so a duplicated entry appears once.
			map.put(f.getAbsolutePath(), time);
		}
		return map;
	}
}
