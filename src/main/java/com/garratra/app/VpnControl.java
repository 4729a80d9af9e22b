package com.garratra.app;

import org.json.JSONObject;

/**
 * What the bridge's vpn.* operations ask of the VPN; each answer is the VpnRuntimeState object.
 */
interface VpnControl {
    JSONObject connect(String serverId) throws CabinetException;
    JSONObject disconnect() throws CabinetException;
    JSONObject status() throws CabinetException;
}
