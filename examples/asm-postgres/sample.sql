-- Sample rows for AsmLookup (database asm).
INSERT INTO sipdomain (id, name) VALUES (1, 'example.com');
INSERT INTO sipentity (id, name, fqdnoripaddr, entitytype, cdrsetting, do_monitoring, ipaddr_family_type)
  VALUES (11, 'gw1', '192.0.2.11', 'SIP Trunk', 'none', 'no', 'IPv4');
