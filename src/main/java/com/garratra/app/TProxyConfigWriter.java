package com.garratra.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class TProxyConfigWriter {
    /**
     * The port written into the socks5 section, visible across the package.
     */
    static final int SOCKS5_PORT = 10808;

    private static final int MTU = 1500;
    private static final String SOCKS5_ADDRESS = "127.0.0.1";
    private static final String UDP_MODE = "udp";
    private static final String CONFIG_NAME = "hev-socks5-tunnel.yaml";

    private TProxyConfigWriter() {
    }

    static String yaml(String ipv4, String ipv6) {
        StringBuilder value = new StringBuilder();
        value.append("tunnel:\n");
        value.append("  mtu: ").append(MTU).append('\n');
        value.append("  ipv4: ").append(ipv4).append('\n');
        if (ipv6 != null && !ipv6.trim().isEmpty()) {
            value.append("  ipv6: '").append(ipv6.trim()).append("'\n");
        }
        value.append("socks5:\n");
        value.append("  port: ").append(SOCKS5_PORT).append('\n');
        value.append("  address: ").append(SOCKS5_ADDRESS).append('\n');
        value.append("  udp: '").append(UDP_MODE).append("'\n");
        value.append("misc:\n");
        value.append("  tcp-read-write-timeout: 300000\n");
        value.append("  udp-read-write-timeout: 60000\n");
        value.append("  log-level: warn\n");
        return value.toString();
    }

    /**
     * A null directory fails before any file access. The file is created or overwritten, and any
     * write error becomes a CabinetException with code VALIDATION_ERROR.
     */
    static File write(File directory, String ipv4, String ipv6) throws CabinetException {
        if (directory == null) {
            throw new CabinetException("VALIDATION_ERROR", "Не удалось подготовить конфигурацию туннеля");
        }
        File configFile = new File(directory, CONFIG_NAME);
        try {
            Files.write(configFile.toPath(), yaml(ipv4, ipv6).getBytes(StandardCharsets.UTF_8));
            return configFile;
        } catch (Exception exception) {
            throw new CabinetException("VALIDATION_ERROR", "Не удалось записать конфигурацию туннеля");
        }
    }
}
