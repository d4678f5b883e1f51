package com.zf.zbuild;

import java.util.Arrays;
import java.util.List;

/**
 * The build's settings for the modules.
 */
public class ZBuildConfig {
	/** The Play Games clients the access point builds: the games client, and saved games. */
	public static final List<String> GooglePlayGamesApiClient = Arrays.asList("GAMES", "SNAPSHOT");
}
