/*
 * Rewrites a shader program's fragment stage for chunk clipping: its single main is renamed
 * earth_map_original_main and a new main appended that discards fragments whose cell bit is clear
 * in a four-bit mask, then calls it. The wrapper either unprojects gl_FragCoord through an inverse
 * matrix or, for shaders with v_worldPos, uses that; native variants read a std140 uniform block.
 * Shadow shaders also get their geometry stage's voxel write gated by the same mask. Sources the
 * rewrite doesn't fit are logged and returned unchanged, and nothing changes unless
 * MapPackTarget.current() is set.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wraps a map shader's fragment main with a per-cell chunk clipping mask. */
public final class MapPackFragmentMask {
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(");
	private static final Pattern VERSION =
		Pattern.compile("(?m)^\\s*#\\s*version\\s+(\\d+)");
	private static final Pattern SHADOW_WORLD = Pattern.compile("\\bin\\s+vec3\\s+v_worldPos\\s*;");
	private static final Pattern SHADOW_TEX =
		Pattern.compile("\\bin\\s+vec3\\s+v_texcoord_isWater\\s*;");
	private static final Pattern WORLD_TERRAIN = Pattern.compile(
		"\\b(?:v_worldPos\\s*\\+\\s*cameraPosition|cameraPosition\\s*\\+\\s*v_worldPos)\\b");
	/**
	 * Matches the voxel write guard with optional extra parentheses, e.g. if ((g_voxel[0] +
	 * g_voxel[1] + g_voxel[2]) < 1000000000u).
	 */
	private static final Pattern VOXEL_CONDITION = Pattern.compile(
		"\\bif\\s*\\(\\s*\\(*\\s*g_voxel\\s*\\[\\s*0\\s*]\\s*\\+\\s*g_voxel\\s*\\[\\s*1\\s*]\\s*"
			+ "\\+\\s*g_voxel\\s*\\[\\s*2\\s*]\\s*\\)*\\s*<\\s*1000000000[uU]\\s*\\)");
	private static final Pattern CAMERA_FRACTION =
		Pattern.compile("\\buniform\\s+vec3\\s+cameraPositionFract\\s*;");
	private static final Pattern POSITION_LAYOUT =
		Pattern.compile("\\blayout\\s*\\([^)]*\\b(?:origin_upper_left|pixel_center_integer)\\b"
			+ "[^)]*\\)\\s*in\\s+vec4\\s+gl_FragCoord\\s*;");
	/**
	 * Each match consumes its line ending, so a match's end is the start of the next line.
	 */
	private static final Pattern DIRECTIVES =
		Pattern.compile("(?m)^[ \\t]*#[ \\t]*(if|ifdef|ifndef|endif|version|extension)\\b[^\\r\\n]*(?:\\r?\\n|$)");
	/**
	 * gl_FragCoord is mapped to NDC through the viewport and depth range, unprojected by
	 * EarthMaskInverse, and local x,z picks one of four 16-unit cells clamped to 0 or 1. Example:
	 * bits 5 with cell (0,1) gives bit 2, floor(5/4)=1, odd, kept; cell (1,0) gives bit 1,
	 * floor(5/2)=2, even, discarded.
	 */
	private static final String WRAPPER = """

		uniform mat4 EarthMaskInverse;
		uniform vec4 EarthMaskViewport;
		uniform vec2 EarthMaskDepthRange;
		uniform int EarthMaskBits;
		void main() {
		    if (EarthMaskBits != 15) {
		        vec2 screen = (gl_FragCoord.xy - EarthMaskViewport.xy) / EarthMaskViewport.zw * 2.0 - 1.0;
		        float depth = (gl_FragCoord.z - EarthMaskDepthRange.x) / (EarthMaskDepthRange.y - EarthMaskDepthRange.x) * 2.0 - 1.0;
		        vec4 local = EarthMaskInverse * vec4(screen, depth, 1.0);
		        vec2 cell = clamp(floor((local.xz / local.w) / 16.0), vec2(0.0), vec2(1.0));
		        float bit = cell.x + 2.0 * cell.y;
		        if (mod(floor(float(EarthMaskBits) / exp2(bit)), 2.0) < 0.5) discard;
		    }
		    earth_map_original_main();
		}
		""";
	/**
	 * Same test via a uniform block: z holds the mask bits, x and y the depth range, and w above
	 * 0.5 keeps depth in 0..1 instead of remapping it to -1..1.
	 */
	private static final String NATIVE_WRAPPER = """

		layout(std140) uniform EarthMaskParams {
		    mat4 EarthMaskInverse;
		    vec4 EarthMaskViewport;
		    vec4 EarthMaskDepthAndFlags;
		    vec4 EarthMaskOrigin;
		};
		void main() {
		    if (EarthMaskDepthAndFlags.z != 15.0) {
		        vec2 screen = (gl_FragCoord.xy - EarthMaskViewport.xy) / EarthMaskViewport.zw * 2.0 - 1.0;
		        float depth = (gl_FragCoord.z - EarthMaskDepthAndFlags.x) / (EarthMaskDepthAndFlags.y - EarthMaskDepthAndFlags.x);
		        depth = EarthMaskDepthAndFlags.w > 0.5 ? depth : depth * 2.0 - 1.0;
		        vec4 local = EarthMaskInverse * vec4(screen, depth, 1.0);
		        vec2 cell = clamp(floor((local.xz / local.w) / 16.0), vec2(0.0), vec2(1.0));
		        float bit = cell.x + 2.0 * cell.y;
		        if (mod(floor(EarthMaskDepthAndFlags.z / exp2(bit)), 2.0) < 0.5) discard;
		    }
		    earth_map_original_main();
		}
		""";
	/**
	 * Cells come from v_worldPos relative to EarthMaskOrigin, with no unprojection.
	 */
	private static final String SHADOW_WRAPPER = """

		uniform vec2 EarthMaskOrigin;
		uniform int EarthMaskBits;
		void main() {
		    if (EarthMaskBits != 15) {
		        vec2 cell = clamp(floor((v_worldPos.xz - EarthMaskOrigin) / 16.0), vec2(0.0), vec2(1.0));
		        float bit = cell.x + 2.0 * cell.y;
		        if (mod(floor(float(EarthMaskBits) / exp2(bit)), 2.0) < 0.5) discard;
		    }
		    earth_map_original_main();
		}
		""";
	/**
	 * Declares the same block members in the same order as NATIVE_WRAPPER and the geometry-stage
	 * declaration, so every stage sees one layout.
	 */
	private static final String NATIVE_SHADOW_WRAPPER = """

		layout(std140) uniform EarthMaskParams {
		    mat4 EarthMaskInverse;
		    vec4 EarthMaskViewport;
		    vec4 EarthMaskDepthAndFlags;
		    vec4 EarthMaskOrigin;
		};
		void main() {
		    if (EarthMaskDepthAndFlags.z != 15.0) {
		        vec2 cell = clamp(floor((v_worldPos.xz - EarthMaskOrigin.xy) / 16.0), vec2(0.0), vec2(1.0));
		        float bit = cell.x + 2.0 * cell.y;
		        if (mod(floor(EarthMaskDepthAndFlags.z / exp2(bit)), 2.0) < 0.5) discard;
		    }
		    earth_map_original_main();
		}
		""";

	public static Map<?, String> install(Map<?, String> sources) {
		return install(sources, WRAPPER);
	}
	/**
	 * Native sources pass through normalizeNativeTerrainFade first, under the same null checks as
	 * install.
	 */
	public static Map<?, String> installNative(Map<?, String> sources) {
		if (MapPackTarget.current() != null && sources != null) {
			sources = MapPackComplementaryMaterials.normalizeNativeTerrainFade(sources);
		}
		return install(sources, NATIVE_WRAPPER);
	}

	private static Map<?, String> install(Map<?, String> sources, String wrapper) {
		if (MapPackTarget.current() == null || sources == null) return sources;
		// Stage keys are enums of an unknown type, so the fragment stage is found by constant
		// name.
		final Object fragment = sources.keySet().stream()
			.filter(key -> key instanceof Enum<?> stage && stage.name().equals("FRAGMENT"))
			.findFirst().orElse(null);
		if (fragment == null || sources.get(fragment) == null) return sources;
		final String source = sources.get(fragment);
		// Reference comparison works because only the wrapper constants are passed in.
		final boolean nativeWrapper = wrapper == NATIVE_WRAPPER;
		if (nativeWrapper) {
			final Matcher version = VERSION.matcher(source);
			// Uniform blocks need GLSL 1.40, so a missing or lower first #version leaves the
			// shader unwrapped.
			if (!version.find() || Integer.parseInt(version.group(1)) < 140) {
				LogUtils.getLogger().warn(
					"Cannot add map clipping to a shader without uniform-block support");
				return sources;
			}
		}
		// Matching runs on comment-blanked text, whose offsets equal the source's.
		final String withoutComments = withoutComments(source);
		// Shadow shaders declare both v_worldPos and v_texcoord_isWater; world terrain shaders add
		// v_worldPos to cameraPosition and mention FsrDiscardFS.
		final boolean shadow = SHADOW_WORLD.matcher(withoutComments).find()
			&& SHADOW_TEX.matcher(withoutComments).find();
		final boolean worldTerrain = SHADOW_WORLD.matcher(withoutComments).find()
			&& withoutComments.contains("FsrDiscardFS")
			&& WORLD_TERRAIN.matcher(withoutComments).find();
		// Both kinds get a wrapper that never reads gl_FragCoord; the screen wrapper assumes the
		// default fragment origin, so a gl_FragCoord redeclared with origin_upper_left or
		// pixel_center_integer abandons the rewrite.
		if (shadow || worldTerrain) {
			wrapper = nativeWrapper ? NATIVE_SHADOW_WRAPPER : SHADOW_WRAPPER;
		} else if (POSITION_LAYOUT.matcher(withoutComments).find()) {
			LogUtils.getLogger().warn(
				"Cannot add screen-coordinate map clipping to a shader with a modified fragment origin");
			return sources;
		}
		final Matcher main = MAIN.matcher(withoutComments);
		// Exactly one main must match; none or a second match aborts.
		if (!main.find() || main.find()) {
			LogUtils.getLogger().warn("Cannot add chunk clipping to a transformed map shader");
			return sources;
		}
		// Rewinds to find the single match again.
		main.reset();
		main.find();
		// main.end() - 1 is the '(' index; stepping back over whitespace leaves nameEnd just past
		// the n of main, as in "void main (".
		int nameEnd = main.end() - 1;
		while (nameEnd > main.start() && Character.isWhitespace(source.charAt(nameEnd - 1))) nameEnd--;
		final int nameStart = nameEnd - "main".length();
		// Confirms the four characters before nameEnd really spell main.
		if (!source.regionMatches(nameStart, "main", 0, 4)) return sources;
		// The new main goes at the end, after the renamed function, so its call resolves without a
		// prototype.
		final String masked = source.substring(0, nameStart) + "earth_map_original_main"
			+ source.substring(nameEnd) + wrapper;
		// The caller's map is copied, not modified.
		final HashMap<Object, String> copy = new HashMap<>();
		sources.forEach(copy::put);
		copy.put(fragment, masked);
		if (shadow) {
			final Object geometry = sources.keySet().stream()
				.filter(key -> key instanceof Enum<?> stage && stage.name().equals("GEOMETRY"))
				.findFirst()
				.orElse(null);
			if (geometry != null && sources.get(geometry) != null) {
				final String geometrySource = installShadowVoxels(sources.get(geometry), nativeWrapper);
				// A failed geometry patch drops the fragment change too, returning the original
				// map so the stages stay consistent.
				if (geometrySource == null) return sources;
				copy.put(geometry, geometrySource);
			}
		}
		// When material tiles are built, the masked stages go on to MapPackMaterialTileShaders.
		return MapPackTarget.buildsMaterialTiles() ? MapPackMaterialTileShaders.install(copy) : copy;
	}

	private static String installShadowVoxels(final String source, final boolean nativeWrapper) {
		final String withoutComments = withoutComments(source);
		// Stages without all three voxel names come back unchanged; null is returned only for
		// voxel shaders that can't be patched.
		if (!withoutComments.contains("g_voxelCoord") || !withoutComments.contains("img_voxelID3D")
			|| !withoutComments.contains("voxelResolution"))
			return source;
		final Matcher condition = VOXEL_CONDITION.matcher(withoutComments);
		if (!condition.find()) {
			LogUtils.getLogger().warn(
				"Cannot add map clipping to the identified shader voxel write condition");
			return null;
		}
		// The guard keeps its test and adds earthMapVoxelVisible on the mean of the three
		// g_voxelCoord entries; offsets from the blanked text fit the source because lengths
		// match.
		String changed = source.substring(0, condition.start())
			+ "if (g_voxel[0] + g_voxel[1] + g_voxel[2] < 1000000000u"
			+ " && earthMapVoxelVisible(g_voxelCoord[0] * 0.33333333 + g_voxelCoord[1] * 0.33333333"
			+ " + g_voxelCoord[2] * 0.33333333))"
			+ source.substring(condition.end());
		String uniforms = nativeWrapper
			? "layout(std140) uniform EarthMaskParams { mat4 EarthMaskInverse; vec4 EarthMaskViewport;"
			+ " vec4 EarthMaskDepthAndFlags; vec4 EarthMaskOrigin; };\n"
			: "uniform vec2 EarthMaskOrigin; uniform int EarthMaskBits;\n";
		// cameraPositionFract is declared only when absent, avoiding a redeclaration.
		if (!CAMERA_FRACTION.matcher(withoutComments).find())
			uniforms += "uniform vec3 cameraPositionFract;\n";
		final int directiveInsert = directiveInsertion(changed);
		// The prototype goes after the directives, so a call placed before that point could not
		// follow it.
		if (changed.indexOf("earthMapVoxelVisible(") < directiveInsert) {
			LogUtils.getLogger().warn(
				"Cannot place map voxel clipping declarations before their use");
			return null;
		}
		changed = changed.substring(0, directiveInsert)
			+ "\n" + uniforms + "bool earthMapVoxelVisible(vec3 coord);\n" + changed.substring(directiveInsert);
		final String flag = nativeWrapper ? "EarthMaskDepthAndFlags.z" : "float(EarthMaskBits)";
		final String origin = nativeWrapper ? "EarthMaskOrigin.xy" : "EarthMaskOrigin";
		// The cell test mirrors the fragment wrappers. Example: coord.x 70.2, voxelResolution 128,
		// fraction 0.25, origin 0 gives 70 + 0.5 - 0.25 - 64 = 6.25, cell 0.
		return changed + "\nbool earthMapVoxelVisible(vec3 coord) { float mask = " + flag
			+ "; if (mask == 15.0) return true; vec2 local = floor(coord.xz) + vec2(0.5)"
			+ " - cameraPositionFract.xz - vec2(float(voxelResolution) * 0.5) - " + origin
			+ "; vec2 cell = clamp(floor(local / 16.0), vec2(0.0), vec2(1.0));"
			+ " return mod(floor(mask / exp2(cell.x + 2.0 * cell.y)), 2.0) >= 0.5; }\n";
	}

	/** Finds the position after the file-scope version/extension directives for new declarations. */
	static int directiveInsertion(final String source) {
		// Returns 0 when no directive matches.
		final var matcher = DIRECTIVES.matcher(withoutComments(source));
		int insert = 0;
		// Counts open #if, #ifdef and #ifndef blocks; #else and #elif leave it unchanged.
		int depth = 0;
		boolean nestedVersionOrExtension = false;
		while (matcher.find()) {
			final var directive = matcher.group(1);
			if (directive.equals("if") || directive.equals("ifdef") || directive.equals("ifndef")) {
				depth++;
			} else if (directive.equals("endif")) {
				if (depth > 0) depth--;
				// A version or extension inside a conditional moves the point past the #endif
				// closing the outermost block: #version, #ifdef X, #extension Y, #endif inserts
				// after #endif.
				if (depth == 0 && nestedVersionOrExtension) {
					insert = matcher.end();
					nestedVersionOrExtension = false;
				}
			} else if (directive.equals("version") || directive.equals("extension")) {
				// At top level the point is the start of the line after this directive.
				if (depth == 0) insert = matcher.end();
				else nestedVersionOrExtension = true;
			}
		}
		return insert;
	}

	/** Blanks out comments without changing character positions, so match offsets apply to the source. */
	static String withoutComments(final String source) {
		// Comment characters become spaces, so 'a//b\nc' becomes 'a   \nc' and every offset still
		// matches the source.
		final char[] text = source.toCharArray();
		boolean line = false;
		boolean block = false;
		for (int i = 0; i < text.length; i++) {
			if (line) {
				if (text[i] == '\n' || text[i] == '\r') line = false;
				else text[i] = ' ';
				continue;
			}
			if (block) {
				if (text[i] == '*' && i + 1 < text.length && text[i + 1] == '/') {
					text[i++] = ' ';
					text[i] = ' ';
					block = false;
				} else if (text[i] != '\n' && text[i] != '\r') text[i] = ' ';
				continue;
			}
			if (text[i] == '/' && i + 1 < text.length && text[i + 1] == '/') {
				text[i++] = ' ';
				text[i] = ' ';
				line = true;
			} else if (text[i] == '/' && i + 1 < text.length && text[i + 1] == '*') {
				text[i++] = ' ';
				text[i] = ' ';
				block = true;
			}
		}
		return new String(text);
	}

	private MapPackFragmentMask() {}
}
