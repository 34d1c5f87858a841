package com.jaltatia.zephyr.platform.dm.utilities;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;

public class RunHttpCorsFile implements Runnable {
    private static final Logger log = AsmLogger.getLogger(RunHttpCorsFile.class);
    @Override
    public void run() {
        String[] command = new String[]{"sudo","/opt/Jaltatia/aura/bin/setupService.sh","-a"};
        try {
            Runtime.getRuntime().exec(command);
        }catch (IOException e) {
            log.error("Exception while  trying to execute the script to add HTTP CORS entry."+e.getMessage());
        }

    }
}
