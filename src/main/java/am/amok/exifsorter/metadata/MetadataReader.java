/*
 * Reads image metadata for a batch of ImageFile objects and copies selected JPEG, EXIF, IPTC and
 * XMP values, plus an embedded thumbnail, onto each file. loadAll can first link each image to
 * same-named non-image files in its folder. It then runs readPhotoMetadata for each file on a
 * work-stealing pool and hands finished files to the handler in completion order.
 * readPhotoMetadata parses the file once with metadata-extractor and passes each directory type it
 * finds to a small mapping method through DirectoryMapper or XmpMapper. It then fills missing
 * capture dates from the profile's configured fallback, and the formatter fields are shared by all
 * worker threads.
 */
package am.amok.exifsorter.metadata;

import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.directory.DirectoryMapper;
import am.amok.exifsorter.model.directory.XmpMapper;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.IptcTag;
import am.amok.exifsorter.model.tag.XmpColumn;
import am.amok.exifsorter.model.SettingsTypes.DateSource;
import am.amok.exifsorter.model.SettingsTypes.Orientation;
import am.amok.exifsorter.model.SettingsTypes.SortStatus;
import am.amok.exifsorter.rename.FileUtils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.PhotographicConversions;
import com.drew.imaging.jpeg.JpegSegmentData;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.Rational;
import com.drew.lang.StreamReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataReader {

	private static final Logger logger = LogManager.getLogger(MetadataReader.class);

	/**
	 * DecimalFormat is not thread-safe, and these formatters run on several worker threads at
	 * once, so each thread gets its own instance. The pattern keeps at most one fractional digit
	 * and drops a trailing zero, rounding half up: 4.0 becomes "4" and 5.6 stays "5.6".
	 */
	private static final ThreadLocal<NumberFormat> decimalFormat = ThreadLocal.withInitial(() -> {
		DecimalFormat format = new DecimalFormat("#.#");
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	});
	/**
	 * Puts "F" in front of the formatted number, so 5.6 gives "F5.6" and 4.0 gives "F4".
	 */
	private static final Function<Double, String> fNumberFormatter = ((Function<Double, String>) value -> decimalFormat.get().format(value))
			.andThen("F"::concat);
	/**
	 * Turns an APEX aperture value into an f-number before formatting it; APEX 4 is the square
	 * root of two raised to the fourth power, about 4.0, so the result is "F4".
	 */
	private static final Function<Double, String> apertureFormatter = ((Function<Double, Double>) PhotographicConversions::apertureToFStop)
			.andThen(fNumberFormatter);
	/**
	 * Writes the rational as numerator/denominator with a unit, so 1/250 gives "1/250 sec".
	 */
	private static final Function<Rational, String> exposureTimeFormatter = rational -> rational.toString() + " sec";
	/**
	 * Strips a trailing " sec", so "1/200 sec" becomes "1/200"; text without that suffix is
	 * returned unchanged and null stays null.
	 */
	private static final Function<String, String> shutterSpeedParser = text -> Optional.ofNullable(text)
			.filter(s -> s.endsWith(" sec"))
			.map(s -> s.substring(0, s.length() - 4))
			.orElse(text);

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private MetadataReader() {
	}

	/**
	 * Returns only the files whose dirty flag is set. readPhotoMetadata sets that flag on each
	 * file it tried to read, including ones that failed, and does not touch files skipped for a
	 * null path, a non-sortable state or cancellation.
	 */
	public static List<ImageFile> loadAll(List<ImageFile> files, boolean matchFiles, MetadataHandler handler) {
		if (matchFiles) {
			linkSidecarFiles(files);
		}
		// Each call creates its own pool. Shutdown lets queued tasks finish but accepts no new
		// ones, so every submit must happen before it; the blocking forEach below ensures that.
		ExecutorService executor = Executors.newWorkStealingPool();
		CompletionService<ImageFile> completionService = new ExecutorCompletionService<>(executor);
		// The parallel stream only submits tasks, and the metadata is read on the executor's
		// threads. Files reached after cancellation are never submitted.
		files.parallelStream().forEach(imageFile -> {
			if (handler != null && handler.isCancelled()) {
				return;
			}
			completionService.submit(() -> {
				// Cancellation is checked again when the task runs, so a task queued before
				// cancellation still completes but returns its file unread.
				if (handler == null || !handler.isCancelled()) {
					readPhotoMetadata(imageFile);
				}
				return imageFile;
			});
		});
		executor.shutdown();
		try {
			// The loop expects one completed future per file. It ends when all have arrived, or
			// between takes once the handler reports cancellation; take blocks until the next task
			// finishes.
			final int fileCount = files.size();
			int loadedFiles = 0;
			while (loadedFiles != fileCount && (handler == null || !handler.isCancelled())) {
				Future<ImageFile> future = completionService.take();
				// readPhotoMetadata catches exceptions raised while reading a file, so get
				// normally returns the file; an ExecutionException here ends the whole loop.
				ImageFile file = future.get();
				loadedFiles++;
				if (handler != null) handler.handle(file);
			}
		} catch (InterruptedException | ExecutionException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
		return files.stream().filter(ImageFile::isDirty).collect(Collectors.toList());
	}

	/**
	 * Runs sequentially, so the cached listings and the removals below happen in file order.
	 * Example: for IMG_1.jpg, a sibling IMG_1.xmp matches the glob IMG_1.* and is attached, while
	 * a sibling whose extension is in the application's image extension list is skipped.
	 */
	private static void linkSidecarFiles(List<ImageFile> files) {
		Map<Path, List<Path>> directories = new HashMap<>();
		files.stream().forEach(file -> {
			Path path = file.getPath();
			List<Path> siblings = listDirectory(directories, path.getParent());
			String baseName = FileUtils.getBaseName(path);
			PathMatcher matcher = path.getFileSystem().getPathMatcher("glob:" + baseName + ".*");
			List<Path> matchingSiblings = siblings.stream().filter(sibling -> !path.equals(sibling)
					&& matcher.matches(sibling.getFileName())
					&& !AppConstants.getImageExtensions().contains(FileUtils.getExtension(sibling))).collect(Collectors.toList());
			file.getSiblings().addAll(matchingSiblings);
			// Claimed sidecars are removed from the cached listing, so a later file with the same
			// base name in that folder cannot attach them again.
			siblings.removeAll(matchingSiblings);
		});
	}

	private static List<Path> listDirectory(Map<Path, List<Path>> directories, Path path) {
		// Each parent folder is listed once per linkSidecarFiles call. A failed listing is logged
		// and cached as an empty list, so files in that folder get no sidecars and the folder is
		// not scanned again.
		return directories.computeIfAbsent(path, d -> {
			try {
				logger.debug("dir {}", d);
				return FileFinder.of(d).setRecursive(false).scan().getFiles();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return new ArrayList<>();
			}
		});
	}


    /*
     * =========================================================================
     * MAIN METHODS
     * =========================================================================
     */

	private static void readPhotoMetadata(ImageFile imageFile) {
		Path file = imageFile.getPath();
		// Files with no path or that are not sortable are skipped entirely and are not marked
		// dirty.
		if (file != null && imageFile.isSortable()) {
			try (InputStream inputStream = Files.newInputStream(file)) {
				// Returns early on null metadata, but the finally block still marks the file
				// dirty.
				Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
				if (metadata == null)
					return;
				// Order matters here. The SubIFD mapping below also writes EXIF_HEIGHT and
				// EXIF_WIDTH after the JPEG header values, and the date checks further down must
				// run after the SubIFD dates are mapped.
				extractDirectory(imageFile, metadata, JpegDirectory.class, MetadataReader::mapJpegTags);
				// Reading the thumbnail opens the file a second time. An IOException from it
				// escapes through SneakyThrows into the catch below and marks the file not
				// sortable.
				if (metadata.containsDirectoryOfType(ExifThumbnailDirectory.class))
					extractThumbnail(imageFile, metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class));
				extractDirectory(imageFile, metadata, ExifIFD0Directory.class, MetadataReader::mapExifIfd0Tags);
				extractDirectory(imageFile, metadata, ExifSubIFDDirectory.class, MetadataReader::mapExifSubIfdTags);
				extractDirectory(imageFile, metadata, IptcDirectory.class, MetadataReader::mapIptcTags);
				extractXmp(imageFile, metadata, MetadataReader::mapXmpRating);
				// Both dates come from the SubIFD mapping. If either is absent, one fallback value
				// is resolved and written to each missing column, and that value is null when no
				// fallback applies.
				boolean dateTakenMissing = imageFile.getValue(ExifColumn.EXIF_ORG_DATETIME).isEmpty();
				boolean dateDigitizedMissing = imageFile.getValue(ExifColumn.EXIF_DIG_DATETIME).isEmpty();
				if (dateTakenMissing || dateDigitizedMissing) {
					LocalDateTime dateTaken = resolveDateTaken(imageFile);
					if (dateTakenMissing) {
						imageFile.setValue(ExifColumn.EXIF_ORG_DATETIME, dateTaken);
					}
					if (dateDigitizedMissing) {
						imageFile.setValue(ExifColumn.EXIF_DIG_DATETIME, dateTaken);
					}
				}
			} catch (Exception e) {
				// Any failure while parsing or mapping marks the file not sortable instead of
				// stopping the batch.
				logger.error(file.toString() + ": " + e.getMessage(), e);
				imageFile.setSortStatus(SortStatus.NOT_SORTABLE);
			} finally {
				// Set on success and failure alike; loadAll uses this flag to pick the files it
				// returns.
				imageFile.setDirty(true);
			}
		}
	}


    /*
     * =========================================================================
     * DIRECTORY MAPPERS
     * =========================================================================
     */

	private static <T extends Directory> void extractDirectory(
			ImageFile imageFile,
			Metadata metadata,
			Class<T> dirClass,
			Consumer<DirectoryMapper<T>> mapperConsumer
	) {
		// Only the first directory of each type is mapped, and when the type is absent the mapping
		// method is not called.
		if (metadata.containsDirectoryOfType(dirClass))
			mapperConsumer.accept(DirectoryMapper.create(metadata.getFirstDirectoryOfType(dirClass), imageFile));
	}

	private static void extractXmp(
			ImageFile imageFile,
			Metadata metadata,
			Consumer<XmpMapper> mapperConsumer
	) {
		if (metadata.containsDirectoryOfType(XmpDirectory.class))
			mapperConsumer.accept(XmpMapper.create(metadata.getFirstDirectoryOfType(XmpDirectory.class), imageFile));
	}

	private static void mapXmpRating(XmpMapper mapper) {
		// Turns the rating text into symbols: -1 gives a flag, 3 gives three stars separated by
		// spaces, and 0 gives an empty string. Text that is not an integer is logged and mapped to
		// null.
		mapper.map("xmp:Rating", XmpColumn.XMP_RATING, r -> {
			try {
				Integer rating = Integer.valueOf(r);
				return rating == -1
						? "⚑"
						: "✪ ".repeat(rating).trim();
			} catch (NumberFormatException e) {
				logger.warn(e.getMessage(), e);
				return null;
			}
		});
	}

	private static void mapIptcTags(DirectoryMapper<IptcDirectory> mapper) {
		mapper.mapTag(IptcDirectory.TAG_CAPTION, IptcTag.IPTC_CAPTION)
				.mapTag(IptcDirectory.TAG_BY_LINE, IptcTag.IPTC_BY_LINE)
				.mapTag(IptcDirectory.TAG_BY_LINE_TITLE, IptcTag.IPTC_BY_LINE_TITLE)
				.mapTag(IptcDirectory.TAG_CATEGORY, IptcTag.IPTC_CATEGORY)
				.mapTag(IptcDirectory.TAG_CITY, IptcTag.IPTC_CITY)
				.mapTag(IptcDirectory.TAG_COPYRIGHT_NOTICE, IptcTag.IPTC_COPYRIGHT_NOTICE)
				.mapTag(IptcDirectory.TAG_COUNTRY_OR_PRIMARY_LOCATION_NAME, IptcTag.IPTC_COUNTRY_OR_PRIMARY_LOCATION)
				.mapTag(IptcDirectory.TAG_CREDIT, IptcTag.IPTC_CREDIT)
				.mapTag(IptcDirectory.TAG_DATE_CREATED, IptcTag.IPTC_DATE_CREATED)
				.mapTag(IptcDirectory.TAG_HEADLINE, IptcTag.IPTC_HEADLINE)
				.mapTag(IptcDirectory.TAG_KEYWORDS, IptcTag.IPTC_KEYWORDS)
				.mapTag(IptcDirectory.TAG_OBJECT_NAME, IptcTag.IPTC_OBJECT_NAME)
				.mapTag(IptcDirectory.TAG_SOURCE, IptcTag.IPTC_SOURCE)
				.mapTag(IptcDirectory.TAG_TIME_CREATED, IptcTag.IPTC_TIME_CREATED)
				.mapTag(IptcDirectory.TAG_ORIGINAL_TRANSMISSION_REFERENCE, IptcTag.IPTC_ORIGINAL_TRANSMISSION_REFERENCE)
				.mapTag(IptcDirectory.TAG_ORIGINATING_PROGRAM, IptcTag.IPTC_ORIGINATING_PROGRAM)
				.mapTag(IptcDirectory.TAG_PROVINCE_OR_STATE, IptcTag.IPTC_PROVINCE_OR_STATE)
				.mapTag(IptcDirectory.TAG_APPLICATION_RECORD_VERSION, IptcTag.IPTC_RECORD_VERSION)
				.mapTag(IptcDirectory.TAG_RELEASE_DATE, IptcTag.IPTC_RELEASE_DATE)
				.mapTag(IptcDirectory.TAG_RELEASE_TIME, IptcTag.IPTC_RELEASE_TIME)
				.mapTag(IptcDirectory.TAG_CAPTION_WRITER, IptcTag.IPTC_WRITER);
	}

	@SneakyThrows
	private static void extractThumbnail(ImageFile imageFile, ExifThumbnailDirectory dir) {
		// All three tags are needed: the offset and length locate the bytes, and the compression
		// code decides whether the preamble adjustment applies.
		if (dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)
				&& dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET)
				&& dir.containsTag(ExifThumbnailDirectory.TAG_COMPRESSION)
		) {
			int offset = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
			int length = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
			int compression = dir.getInt(ExifThumbnailDirectory.TAG_COMPRESSION);
			try (InputStream stream = Files.newInputStream(imageFile.getPath())) {
				// Only APP1 segments are collected, and the thumbnail is taken from the first one.
				JpegSegmentData jpegSegmentData = JpegSegmentReader.readSegments(
						new StreamReader(stream), Arrays.asList(JpegSegmentType.APP1)
				);
				// JPEG-compressed thumbnails are offset by the Exif segment preamble
				if (compression == 6) {
					// The preamble is six bytes, so a stored offset of 100 becomes 106.
					offset += "Exif\0\0".length();
				}
				Iterator<byte[]> itr = jpegSegmentData.getSegments(JpegSegmentType.APP1).iterator();
				if (itr.hasNext()) {
					byte[] exifSegment = itr.next();
					// Compares against the segment length minus the thumbnail length instead of
					// adding offset and length, so a large offset cannot overflow. With a
					// 1000-byte segment, offset 900 and length 200 fail because 900 > 800.
					// Out-of-range values are logged and no thumbnail is stored.
					if (offset < 0 || length < 0 || offset > exifSegment.length - length) {
						logger.warn("Thumbnail offset {} and length {} exceed the Exif segment of {} bytes", offset, length, exifSegment.length);
						return;
					}
					byte[] thumbnail = new byte[length];
					System.arraycopy(exifSegment, offset, thumbnail, 0, length);
					imageFile.setValue(ExifTag.ES_THUMBNAIL, thumbnail);
				}
			}
		}
	}

	private static void mapJpegTags(DirectoryMapper<JpegDirectory> mapper) {
		// Image dimensions from the JPEG frame header.
		mapper.mapInt(JpegDirectory.TAG_IMAGE_HEIGHT, ExifColumn.EXIF_HEIGHT)
				.mapInt(JpegDirectory.TAG_IMAGE_WIDTH, ExifColumn.EXIF_WIDTH);
	}

	private static void mapExifIfd0Tags(DirectoryMapper<ExifIFD0Directory> mapper) {
		// Orientation is mapped twice: once through mapExifTag into EXIF_ORIENTATION, and once
		// converted by Orientation.fromExif into ES_ORIENTATION.
		mapper.mapExifTag(ExifIFD0Directory.TAG_ARTIST, ExifColumn.EXIF_ARTIST)
				.mapExifTag(ExifIFD0Directory.TAG_ORIENTATION, ExifColumn.EXIF_ORIENTATION)
				.mapExifTag(ExifIFD0Directory.TAG_Y_RESOLUTION, ExifColumn.EXIF_Y_RESOLUTION)
				.mapExifTag(ExifIFD0Directory.TAG_X_RESOLUTION, ExifColumn.EXIF_X_RESOLUTION)
				.mapTag(ExifIFD0Directory.TAG_SOFTWARE, ExifColumn.EXIF_SOFTWARE)
				.mapTag(ExifIFD0Directory.TAG_MAKE, ExifColumn.EXIF_MAKE)
				.mapTag(ExifIFD0Directory.TAG_MODEL, ExifColumn.EXIF_MODEL)
				.mapTag(ExifIFD0Directory.TAG_COPYRIGHT, ExifColumn.EXIF_COPYRIGHT)
				.mapTag(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, ExifColumn.EXIF_DESCRIPTION)
				.mapConverted(ExifIFD0Directory.TAG_ORIENTATION, ExifTag.ES_ORIENTATION, Orientation::fromExif);
	}

	/**
	 * Aperture and maximum aperture are APEX values and go through apertureFormatter, while the
	 * F-number is already a ratio and only gets the F prefix. The user comment bytes are decoded
	 * with the platform default charset and trimmed.
	 */
	private static void mapExifSubIfdTags(DirectoryMapper<ExifSubIFDDirectory> mapper) {
		mapper.mapExifTag(ExifSubIFDDirectory.TAG_EXIF_VERSION, ExifColumn.EXIF_VERSION)
				.mapFlag(ExifSubIFDDirectory.TAG_FLASH, ExifColumn.EXIF_FLASH_USED)
				.mapExifTag(ExifSubIFDDirectory.TAG_SHARPNESS, ExifColumn.EXIF_SHARPNESS)
				.mapExifTag(ExifSubIFDDirectory.TAG_SATURATION, ExifColumn.EXIF_SATURATION)
				.mapExifTag(ExifSubIFDDirectory.TAG_CONTRAST, ExifColumn.EXIF_CONTRAST)
				.mapFormatted(ExifSubIFDDirectory.TAG_APERTURE, ExifColumn.EXIF_APERTURE, apertureFormatter)
				.mapExifTag(ExifSubIFDDirectory.TAG_DIGITAL_ZOOM_RATIO, ExifColumn.EXIF_DIGITAL_ZOOM_RATIO)
				.mapFormatted(ExifSubIFDDirectory.TAG_MAX_APERTURE, ExifColumn.EXIF_MAX_APERTURE, apertureFormatter)
				.mapExifTag(ExifSubIFDDirectory.TAG_BRIGHTNESS_VALUE, ExifColumn.EXIF_BRIGHTNESS)
				.mapFormatted(ExifSubIFDDirectory.TAG_FNUMBER, ExifColumn.EXIF_FNUMBER, fNumberFormatter)
				.mapInt(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT, ExifColumn.EXIF_ISO_SPEED_RATING)
				.mapExifTag(ExifSubIFDDirectory.TAG_EXPOSURE_MODE, ExifColumn.EXIF_EXPOSURE_MODE)
				.mapFormattedParsed(ExifSubIFDDirectory.TAG_EXPOSURE_TIME, ExifColumn.EXIF_EXPOSUERE_TIME,
						Rational::toString, exposureTimeFormatter)
				.mapExifTag(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS, ExifColumn.EXIF_EXPOSURE_BIAS)
				.mapExifTag(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM, ExifColumn.EXIF_EXPOSURE_PROGRAM)
				.mapExifTag(ExifSubIFDDirectory.TAG_FOCAL_LENGTH, ExifColumn.EXIF_FOCAL_LENGTH)
				.mapExifTag(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH, ExifColumn.EXIF_FOCAL_LENGTH_35MM)
				.mapExifTagParsed(ExifSubIFDDirectory.TAG_SHUTTER_SPEED, ExifColumn.EXIF_SHUTTERSPEED, shutterSpeedParser, Function.identity())
				.mapInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT, ExifColumn.EXIF_HEIGHT)
				.mapInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH, ExifColumn.EXIF_WIDTH)
				.mapDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, ExifColumn.EXIF_ORG_DATETIME)
				.mapDate(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED, ExifColumn.EXIF_DIG_DATETIME)
				.mapText(ExifSubIFDDirectory.TAG_USER_COMMENT, ExifColumn.EXIF_COMMENT,
						((Function<byte[], String>) String::new).andThen(String::trim));
	}



	/*
	 * =========================================================================
	 * HELPERS
	 * =========================================================================
	 */

	private static LocalDateTime resolveDateTaken(ImageFile imageFile) {
		// Picks the fallback from the default profile's missing-date setting. FILE_DATE uses the
		// file's creation time in the system time zone and CURRENT_DATE uses the time of the read.
		// Any other setting, or a failed attribute read, returns null.
		LocalDateTime dateTaken = null;
		DateSource defaultDateSource = ProfileManager.getDefaultInstance().getConfig().getMissingExifDate();
		if (defaultDateSource == DateSource.FILE_DATE) {
			try {
				BasicFileAttributes fileAttributes = Files.readAttributes(imageFile.getPath(), BasicFileAttributes.class);
				dateTaken = fileAttributes.creationTime()
						.toInstant()
						.atZone(ZoneId.systemDefault())
						.toLocalDateTime();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		} else if (defaultDateSource == DateSource.CURRENT_DATE) {
			dateTaken = LocalDateTime.now();
		}
		return dateTaken;
	}

}
