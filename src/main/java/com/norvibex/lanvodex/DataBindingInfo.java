/*
 * Empty class that carries the androidx data binding build-info annotation.
 */
package com.norvibex.lanvodex;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo
{
}
