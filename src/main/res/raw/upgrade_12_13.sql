-- Organizer database: schema version 12 to 13.
-- Dated tasks without a zone take the device's zone: its offset code and its id (NULL when the
-- device has none), which the app puts in place of the placeholders.
UPDATE t SET z=___TIME_ZONE___, y=___TIME_ZONE_ID___ WHERE v IS NOT NULL AND z=-1;
UPDATE a SET v=13;
