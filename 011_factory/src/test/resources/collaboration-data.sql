-- Test data for the collaboration data jobs (003 tables, see 003's zephyr-schema.sql).
-- Services: Global (id 1) and Lottery 1.0 (signed); template 100 reached by the digit pattern 1xxx.
INSERT INTO zr_service (id, service_name, service_type, deployment_type) VALUES
  (1, 'Global', 'Global', 'NA'), (2, 'Lottery', 'Service', 'NA');
INSERT INTO zr_service_version (id, service_id, version_string, application_name, trust_status) VALUES
  (10, 1, 'Default', 'Global', false), (20, 2, '1.0', 'Lottery-1.0', true);
INSERT INTO zr_validation_rule (id, validation_type) VALUES (1, 'STRING'), (2, 'ENCRYPTED_STRING');
INSERT INTO zr_attribute_metadata (id, attribute_name, factory_default_value, enterprise_override_value, global, validation_rule_id) VALUES
  (1, 'ams_host_name', 'ams-default.example', NULL, true, 1),
  (2, 'greeting', 'hi', NULL, false, 1),
  (3, 'maxTickets', '3', '5', false, 1),
  (4, 'apiKey', 'O8PVHDJqG7XyDqw9KX2/AQ==', NULL, false, 2),
  (5, 'com.jaltatia.supplierId', 'acme', NULL, false, 1);
INSERT INTO zr_join_service_metadata (attribute_metadata_id, service_id) VALUES (1, 1), (2, 2), (3, 2), (4, 2), (5, 2);
INSERT INTO zr_template (id, template_type, template_name) VALUES (100, 'Service', 'Gold');
INSERT INTO zr_implicit_pattern (id, min_digits, max_digits, digit_pattern, description, template_id) VALUES
  (1, 4, 4, '1xxx', 'Gold users', 100);
INSERT INTO zr_attribute_value (id, metadata_id, service_id, template_id, value) VALUES
  (1, 1, 1, NULL, 'ams.example'), (2, 2, 2, 100, 'hello gold');
INSERT INTO zr_service_license (id, service_name, service_version, signature_token, license_mode) VALUES
  (1, 'Lottery', '1.0', 'c2lnbmVk', 'NORMAL');

-- Cluster cl1 with one lookup instance.
INSERT INTO zr_cluster_profile (id, name) VALUES (1, 'General Purpose');
INSERT INTO zr_cluster (id, name, domain_name, managed_ip_addr, cluster_profile_id, description, cluster_db_enabled, auto_switch_over, fqdn) VALUES
  (5, 'cl1', 'example.com', '127.0.0.1', 1, 'first cluster', false, false, 'cl1.example.com');
INSERT INTO zr_cluster_profile_attribute (id, name, cluster_profile_id, default_value, cprofile_value, encrypted) VALUES
  (1, 'GridRequired', 1, 'false', NULL, false), (2, 'PortsToOpen', 1, '4000-4010', NULL, false);
INSERT INTO zr_map_cattribute_cluster (id, cattribute_id, cluster_id, cluster_override_value) VALUES
  (1, 1, 5, 'true'), (2, 2, 5, '4000 - 4010');
INSERT INTO zr_fsinstance (id, cluster_id, sipentity_id, asset_id, managementaccesspointhostname, lu_order, lb_order, is_monitoring) VALUES
  (40, 5, 0, 0, 'node1.example.com', 1, 1, false);

-- User alice@example.com: SIP handle 1000@example.com, Exchange mailbox (domain 50: none), tenant 7,
-- one mobile number. User bob@example.com: e164 handle 2001@example.com.
INSERT INTO csdomain (id, domainname) VALUES (1, 'example.com');
INSERT INTO cshandletypeenum (id, name) VALUES (1, 'sip'), (2, 'smtp');
INSERT INTO cshandlesubtypeenum (id, name, cshandletypeid) VALUES (1, 'username', 1), (2, 'e164', 1), (3, 'msexchange', 2);
INSERT INTO csuser (id, loginname, username, defaultcommprofilesetid, tenantid, displaynameascii, source, dn, isdeleted) VALUES
  (1, 'alice@example.com', 'alice', 11, 7, 'Alice', 'local', NULL, false),
  (2, 'bob@example.com', 'bob', 12, 7, 'Bob', 'local', NULL, false);
INSERT INTO cscommprofileset (id, commprofilesetname, csuserid) VALUES (11, 'Primary', 1), (12, 'Primary', 2);
INSERT INTO cshandle (id, handle, cscommprofilesetid, cshandletypeid, cshandlesubtypeid, csdomainid) VALUES
  (21, '1000', 11, 1, 1, 1), (22, 'alice@mail.example', 11, 2, 3, 50), (23, '2001', 12, 1, 2, 1);
INSERT INTO csaddress (id, mobilephone, othermobilephone) VALUES (31, '+15550001', NULL);
INSERT INTO csuseraddressassign (csaddressid, cspersonid) VALUES (31, 1);
