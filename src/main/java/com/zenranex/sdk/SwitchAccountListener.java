package com.zenranex.sdk;

public interface SwitchAccountListener {
}
