-- Organizer database: schema version 17 to 18.
UPDATE a SET v=18;
