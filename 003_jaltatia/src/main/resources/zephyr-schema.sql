-- PostgreSQL tables and columns that 003's SQL names (database asm); plainest form.
-- ids bigint, flags boolean, counts integer, the rest text, as 003's result-set mappers read them.
CREATE TABLE asset (
  id bigint,
  assetdefaultgateway text
);
CREATE TABLE cmcommprofile (
  id bigint,
  agent_id bigint,
  station_id bigint
);
CREATE TABLE csaddress (
  id bigint,
  mobilephone text,
  othermobilephone text
);
CREATE TABLE cscommprofile (
  id bigint,
  cscommprofilesetid bigint
);
CREATE TABLE cscommprofileset (
  id bigint,
  commprofilesetname text,
  csuserid bigint
);
CREATE TABLE csdomain (
  id bigint,
  domainname text
);
CREATE TABLE cshandle (
  id bigint,
  credential text,
  cscommprofilesetid bigint,
  csdomainid bigint,
  cshandlesubtypeid bigint,
  cshandletypeid bigint,
  handle text
);
CREATE TABLE cshandlesubtypeenum (
  id bigint,
  cshandletypeid bigint,
  name text
);
CREATE TABLE cshandletypeenum (
  id bigint,
  name text
);
CREATE TABLE csuser (
  id bigint,
  defaultcommprofilesetid bigint,
  displaynameascii text,
  dn text,
  isdeleted boolean,
  loginname text,
  source text,
  tenantid bigint,
  username text
);
CREATE TABLE csuseraddressassign (
  csaddressid bigint,
  cspersonid bigint
);
CREATE TABLE ipt_agent_loginid (
  id bigint,
  loginidext_id bigint
);
CREATE TABLE ipt_auramessaging_sub (
  id bigint,
  mail text,
  mailboxnumber text,
  mm_id bigint
);
CREATE TABLE ipt_extension (
  id bigint,
  cm_id bigint,
  extension text
);
CREATE TABLE ipt_ip_network_map (
  id bigint,
  cm_id bigint,
  emeglocext_id bigint,
  fromipaddress text,
  networkregion_id bigint,
  toipaddress text
);
CREATE TABLE ipt_ip_network_region (
  id bigint,
  cm_id bigint,
  location_id bigint
);
CREATE TABLE ipt_locations (
  id bigint,
  cm_id bigint,
  display_name text,
  station_location text
);
CREATE TABLE ipt_mm (
  id bigint,
  mmname text,
  mmtype bigint
);
CREATE TABLE ipt_mmconnection (
  id bigint,
  ip text,
  mm_id bigint
);
CREATE TABLE ipt_offpbx_csp_ops (
  id bigint,
  application text,
  offpbxtel_stamap_id bigint,
  phonenumber text
);
CREATE TABLE ipt_offpbx_sta_map (
  id bigint,
  stationextension_id bigint
);
CREATE TABLE ipt_station (
  id bigint,
  extension_id bigint
);
CREATE TABLE ipt_sysparam_features (
  id bigint,
  cm_id bigint,
  ucidnetworknodeid bigint
);
CREATE TABLE messagingcommprofile (
  id bigint,
  messsub_id bigint
);
CREATE TABLE tmconfdata (
  id bigint,
  key text,
  keytype text,
  value text
);
CREATE TABLE upm_connectionparameter (
  name text,
  umdatasourceid bigint,
  value text
);
CREATE TABLE upm_dataparameter (
  id bigint,
  ldapparameter text,
  umdatasourceid bigint,
  upmparameter text
);
CREATE TABLE upm_datasource (
  id bigint,
  datasourcename text,
  ldapschemaattribute text
);
CREATE TABLE zr_aams_node (
  id bigint,
  description text,
  location text,
  mgmt_access_address text,
  name text,
  rest_ipv4_address text,
  rest_ipv6_address text,
  rest_tcp_port text,
  rest_tls_port text
);
CREATE TABLE zr_attribute_metadata (
  id bigint,
  attribute_name text,
  enterprise_override_value text,
  factory_default_value text,
  global boolean,
  validation_rule_id bigint
);
CREATE TABLE zr_attribute_value (
  id bigint,
  metadata_id bigint,
  service_id bigint,
  template_id bigint,
  value text
);
CREATE TABLE zr_authentication_details (
  id bigint,
  attribute_name text,
  authentication_context text,
  authentication_mechanism text,
  idp_metadata text,
  is_auth_request_signed boolean,
  is_saml_response_signed boolean,
  is_userid_used boolean,
  mapped_attribute text
);
CREATE TABLE zr_authorization_certs (
  id bigint,
  auth_service_identifier text,
  certs text,
  fsinstance_id bigint
);
CREATE TABLE zr_authorization_client (
  id bigint,
  client_app_id text,
  client_app_name text,
  cluster_id bigint,
  key_id bigint,
  redirection_uri text,
  sversion_id bigint
);
CREATE TABLE zr_authorization_feature (
  id bigint,
  authorization_resource_id bigint,
  feature_name text,
  feature_value text
);
CREATE TABLE zr_authorization_key (
  id bigint,
  auth_service_identifier text,
  cert_expiry text,
  fingerprint text,
  private_key text,
  public_key text
);
CREATE TABLE zr_authorization_resource (
  id bigint,
  cluster_id bigint,
  resource_name text,
  sversion_id bigint
);
CREATE TABLE zr_authorization_service (
  id bigint,
  cluster_id bigint,
  key_id bigint,
  service_app_id text,
  service_name text,
  sversion_id bigint
);
CREATE TABLE zr_backuprestore (
  id bigint,
  backup_cluster text,
  backup_format text,
  cluster_name text,
  completed_time text,
  db_name text,
  disposition text,
  dump_format text,
  encryptionkey text,
  file_name text,
  initiated_time text,
  last_status_time text,
  operation text,
  path_on_server text,
  requested_time text,
  schema_version text,
  service_name text,
  size text,
  status text
);
CREATE TABLE zr_bundle_service_dependency (
  bundle_sversion_id bigint,
  sversion_id bigint
);
CREATE TABLE zr_bundle_version (
  bundle_id bigint,
  cluster_id bigint
);
CREATE TABLE zr_channel (
  id bigint,
  name text,
  type text
);
CREATE TABLE zr_cluster (
  id bigint,
  auto_switch_over boolean,
  cluster_db_enabled boolean,
  cluster_profile_id bigint,
  description text,
  domain_name text,
  fqdn text,
  managed_ip_addr text,
  name text
);
CREATE TABLE zr_cluster_profile (
  id bigint,
  name text
);
CREATE TABLE zr_cluster_profile_attribute (
  id bigint,
  cluster_profile_id bigint,
  cprofile_value text,
  default_value text,
  encrypted boolean,
  name text
);
CREATE TABLE zr_event_catalog (
  id bigint,
  event_schema_id bigint,
  event_type text,
  event_type_display text,
  event_version text,
  family text,
  family_display text,
  style text
);
CREATE TABLE zr_event_schema (
  id bigint,
  schema text,
  schema_type text
);
CREATE TABLE zr_ext_jdbc_datasource (
  id bigint,
  cluster_id bigint,
  custom_properties text,
  db_password text,
  db_server_ip text,
  db_user_name text,
  description text,
  jndi_name text,
  name text,
  provider_id bigint,
  url text,
  validation_query text
);
CREATE TABLE zr_ext_jdbc_provider (
  id bigint,
  custom_properties text,
  description text,
  driver_lib_path text,
  impl_class_name text,
  name_version text,
  sversion_id bigint
);
CREATE TABLE zr_fsinstance (
  id bigint,
  admined_to_deny_new_service boolean,
  asset_id bigint,
  cluster_id bigint,
  description text,
  hadb_role text,
  is_monitoring boolean,
  lb_order integer,
  lu_order integer,
  managementaccesspointhostname text,
  managementaccesspointhostname_ipv6 text,
  monitor_proactive_secs integer,
  monitor_reactive_secs integer,
  monitor_retries integer,
  sipentity_id bigint,
  ucid_node smallint
);
CREATE TABLE zr_global_parm (
  id bigint,
  ams_license_limit integer,
  is_challenge_enabled boolean,
  is_whitelist_enabled boolean
);
CREATE TABLE zr_http_cors (
  id bigint,
  fqdn_or_ip text
);
CREATE TABLE zr_http_cors_by_cluster (
  id bigint,
  cluster_id bigint,
  fqdn_or_ip text
);
CREATE TABLE zr_implicit_pattern (
  id bigint,
  description text,
  digit_pattern text,
  max_digits smallint,
  min_digits smallint,
  template_id bigint
);
CREATE TABLE zr_join_service_metadata (
  attribute_metadata_id bigint,
  service_id bigint
);
CREATE TABLE zr_join_template_service (
  id bigint,
  enabled boolean,
  orig_order integer,
  service_version_id bigint,
  template_id bigint,
  term_order integer
);
CREATE TABLE zr_map_authz_client_feature (
  id bigint,
  client_id bigint,
  feature_id bigint
);
CREATE TABLE zr_map_bundle_sversion (
  id bigint,
  bundle_id bigint,
  sversion_id bigint
);
CREATE TABLE zr_map_cattribute_cluster (
  id bigint,
  cattribute_id bigint,
  cluster_id bigint,
  cluster_override_value text
);
CREATE TABLE zr_map_ptops_sversion (
  channel_id bigint,
  service_version_id bigint
);
CREATE TABLE zr_map_revent_group_cluster (
  id bigint,
  cluster_id bigint,
  revent_group_id bigint
);
CREATE TABLE zr_map_revent_group_fsinstance (
  id bigint,
  fsinstance_id bigint,
  port integer,
  revent_group_id bigint,
  zookeeper_num integer
);
CREATE TABLE zr_map_sattribute_cluster (
  id bigint,
  cluster_id bigint,
  cluster_override_value text,
  sattribute_id bigint
);
CREATE TABLE zr_map_sversion_cluster (
  id bigint,
  cluster_id bigint,
  is_latest boolean,
  is_preferred boolean,
  selected_tls_version text,
  sversion_id bigint
);
CREATE TABLE zr_named_service (
  id bigint,
  feature_tag text,
  handle_pattern text,
  rank integer,
  service_version_id bigint,
  template_id bigint,
  version integer
);
CREATE TABLE zr_port (
  id bigint,
  cluster_id bigint,
  default_number integer,
  name text,
  number integer,
  port_type text,
  protocol text,
  service_version_id bigint
);
CREATE TABLE zr_revent_group (
  id bigint,
  description text,
  is_enabled boolean,
  name text,
  reliability_type text
);
CREATE TABLE zr_service (
  id bigint,
  deployment_type text,
  latest_version text,
  recommended_version text,
  service_name text,
  service_type text
);
CREATE TABLE zr_service_attribute_default (
  id bigint,
  client_user_changeable text,
  client_value text,
  enum_set_id bigint,
  help_info text,
  jaltatia_user_changeable text,
  jaltatia_value text,
  maximum text,
  minimum text,
  must_be_non_null boolean,
  name text,
  pattern text,
  service_id bigint,
  validation text
);
CREATE TABLE zr_service_license (
  id bigint,
  license_mode text,
  service_name text,
  service_version text,
  signature_token text
);
CREATE TABLE zr_service_platform_dependency (
  id bigint,
  dependency_name text,
  install_time_action text,
  run_time_action text,
  service_version_id bigint,
  startup_time_action text
);
CREATE TABLE zr_service_pu (
  log_space text,
  pu_name text,
  service_version_id bigint
);
CREATE TABLE zr_service_version (
  id bigint,
  application_name text,
  archive_name text,
  fs_component boolean,
  orig_group integer,
  orig_order integer,
  sdk_build text,
  sdk_version text,
  service_id bigint,
  term_group integer,
  term_order integer,
  to_state text,
  trust_status boolean,
  up_component boolean,
  version_string text,
  version_type text
);
CREATE TABLE zr_service_version_routing_rule (
  id bigint,
  description text,
  event_package text,
  imgateway boolean,
  service_version_id bigint,
  skip_sequencing boolean,
  wildcard_comparison boolean
);
CREATE TABLE zr_template (
  id bigint,
  template_name text,
  template_type text
);
CREATE TABLE zr_template_service_attribute (
  id bigint,
  name text,
  service_attribute_default_id bigint,
  template_service_id bigint,
  user_changeable text,
  value text
);
CREATE TABLE zr_validation_rule (
  id bigint,
  validation_type text
);
