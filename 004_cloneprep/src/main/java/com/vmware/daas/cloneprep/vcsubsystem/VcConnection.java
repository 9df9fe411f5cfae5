package com.vmware.daas.cloneprep.vcsubsystem;

public class VcConnection {
}
