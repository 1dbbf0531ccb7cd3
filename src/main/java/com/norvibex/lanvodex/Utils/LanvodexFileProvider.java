package com.norvibex.lanvodex.Utils;

import androidx.core.content.FileProvider;

/**
 * FileProvider subclass used to share the app's files through content URIs.
 */

public class LanvodexFileProvider extends FileProvider
{
}
