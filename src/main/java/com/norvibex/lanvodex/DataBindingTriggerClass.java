package com.norvibex.lanvodex;

import androidx.databinding.BindingBuildInfo;

// Marks this module for data binding annotation processing.
@BindingBuildInfo
public class DataBindingTriggerClass {
}
