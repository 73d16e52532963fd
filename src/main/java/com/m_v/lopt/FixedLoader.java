package com.m_v.lopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Предназначен для загрузки уровней с фиксированными энергиями
 * и учета их в оптимизации: создаёт виртуальные линии для
 * фиксированных уровней и объединяет связанные группы уровней.
 */
class FixedLoader {
    private static class FixdLvlItem {
        String name;
        double energy;
        double uncert;
        String refStr;
        String relToStr;
        boolean isFree;
        boolean isBase;
        // уровень помечен флагом "ground" во входном файле
        boolean isGround;

        public boolean isGround() {
            // A level with both energy and uncertainty exactly 0 counts as ground even without the
            // flag.
            if (isGround || energy == 0 && uncert == 0) return true;
            return false;
        }

        Level level; //необходимо для передачи уровня из первого этапа во второй
        private boolean toCreateVirtLine; //нужно ли создавать виртуальную линию для уровня

        /**
         * The range +-e in the number class also spans '[' and ']', so they are subtracted;
         * otherwise group 1 would run into a "[n]" tag.
         */
        private static Pattern uncStrPtrn =
                Pattern.compile("([0-9.+-e&&[^\\[\\]]]+)\\s*"
                        + "(\\[(?<ref>\\d+)\\])*\\s*(\\((?<rel>\\d+)\\))*.*");

        private static FixdLvlItem parseInp(String inpLine) {
            // The counter rises before blank and comment lines are skipped, so error messages give
            // the real file line.
            loader.lineCount++;
            // чистим от комментариев
            inpLine = inpLine.replaceAll(";.*", "");
            // A line that is blank after the ';' comment is stripped returns null and is not
            // collected.
            if (inpLine.trim().isEmpty()) return null;

            FixdLvlItem fxdLevel = new FixdLvlItem();
            String energyStr = "";
            String uncertStr = "";
            String extraStr = "";

            Matcher m = loader.levelName_Ptrn.matcher(inpLine);
            if (m.find()) {
                fxdLevel.name = m.group(1).trim();
                energyStr = m.group(2);
                uncertStr = m.group(3);
                extraStr = m.group(4).toLowerCase();
            } else {
                raiseError("Error in fixed level file format");
            }

            // парсим энергию
            fxdLevel.energy = 0d;
            // raiseError prints lastValueStr. It is cleared at the end so a later error does not
            // show a stale value.
            loader.lastValueStr = energyStr;
            try {
                fxdLevel.energy = Double.parseDouble(energyStr);
            } catch (Exception ex) {
                raiseError("Error in fixed level energy");
            }

            //парсим флаги
            fxdLevel.isFree = extraStr.contains("free");
            fxdLevel.isGround = extraStr.contains("ground");
            fxdLevel.isBase = extraStr.contains("base");

            //если уровень фиксирован, то парсим записанную для него погрешность
            if (fxdLevel.energy != 0 || fxdLevel.isGround) {
                fxdLevel.parseFLUncert(uncertStr);
            }

            fxdLevel.setupLevel(fxdLevel.isBase);
            loader.lastValueStr = null;
            return fxdLevel;
        }


        private void setupLevel(boolean base) {
            // ищем уровень с данным именем
            level = Levels.levelsByName.get(name);
            if (level == null) {
                String prefix = base ? "Base level" : "Level to fix";
                Lopt.addWarning(
                        String.format("%s [%s] is not found in the transitions list; \n"
                                        + "       line No. %d of %s",
                                prefix, name, loader.lineCount, loader.fileName));
                level = Level.createIsolated(name, energy, uncert);
            }

            //если нулевой уровень - запоминаем его как основной:
            //помеченное флагом [ground] или нулевое по энергии
            if (isGround || energy == 0 && !isBase && !isFree) {

                if (Levels.groundLevel != null) {
                    raiseError("Error in fixed-levels file: duplicate ground level defined");
                }
                Levels.groundLevel = level;
            }
            //если данный уровень помечен флагом [base]
            // (и не является нулевым по энергии - основным), то
            // добавляем его в "базовые" уровни
            if (isBase && level != Levels.groundLevel) {
                Levels.uncertBases.add(level);
            }

            //помечаем уровень как фиксированный или свободный
            level.isFree = isFree;
            //сохраняем заданную для уровня погрешность
            level.uncert = uncert;
            level.energy = energy;

            //если энергия уровня не нулевая или это основной уровень,
            // то добавляем его в фиксированные и отмечаем создание линии
            if (energy != 0 || level == Levels.groundLevel) {
                Levels.fixedLevels.add(level);
                toCreateVirtLine = true;
            }

            // The [n] tag registers this level under n for "(n)" references. All lines are parsed
            // before any reference is resolved, so a reference may point to a later line. A
            // repeated n keeps the last level.
            if (refStr != null) {
                loader.refLevels.put(refStr, level);
            }

        }

        private void parseFLUncert(String uncertStr) {
            // при заданной погрешности 0
            // и отсутствии ссылки
            // всё равно на этапе обработки устанавливается
            // фиксированный уровень

            Matcher m = uncStrPtrn.matcher(uncertStr);
            // With no match, uncert stays 0 and both tags stay null.
            if (m.find() == false) return;
            String uncStr = m.group(1);
            refStr = m.group("ref");
            relToStr = m.group("rel");

            // проверяем правильность ввода ссылок
            loader.lastValueStr = uncertStr;
            // A bracket without a captured number means a malformed tag.
            if (uncertStr.contains("]") || uncertStr.contains("["))
            {
                if (refStr == null) raiseError("Error in fixed level file format: unpaired square bracket");
            }
            if (uncertStr.contains(")") || uncertStr.contains("("))
                if (relToStr == null) raiseError("Error in fixed level file format: unpaired bracket");

            //парсим неопределенность
            loader.lastValueStr = uncStr;
            try {
                uncert = Double.parseDouble(uncStr);
            } catch (NumberFormatException ex) {
                raiseError("Error in fixed level file: invalid uncertainty format");
            }
        }
    }

    static FixedLoader loader;

    HashMap<String, Level> refLevels = new HashMap<String, Level>();

    private Pattern levelName_Ptrn;
    private int levelNameWidth;
    private String fileName;
    private int lineCount;
    private boolean divideGroups;

    // для отдельной передачи данных в обработчик ошибок
    private String lastValueStr;
        FixedLoader(Params params) {
        assert loader == null: "FixedLoader is a singleton!";

        // создаем шаблоны для разбора файла с фиксированными уровнями
        try {
            int lowerLevStartCol = Params.getInt(Params.Names.LL_FIRST_COL);
            int lowerLevEndCol = Params.getInt(Params.Names.LL_LAST_COL);
            // The name occupies exactly these columns. For columns 1 to 10 the width is 10.
            levelNameWidth = lowerLevEndCol - lowerLevStartCol + 1;
            fileName = Params.getString(Params.Names.FIXLEV_INP_FILE_NAME);
            divideGroups = Params.getBoolean(Params.Names.DIVIDE_GROUPS);
        }
        catch (Exception ex){}

        levelName_Ptrn =
                Pattern.compile("^(.{" + levelNameWidth + "})\\s*"
                        + "([\\d.+-e]+)\\s+"
                        + "([\\d.+-e\\[\\]\\(\\)]+)"
                        + "\\s*(.*\\S+|)?\\s*+",
                        Pattern.CASE_INSENSITIVE);

        // The static parsing and error methods read state through loader, so this constructor must
        // run before loadFixed.
        loader = this;

    }

    void loadFixed() throws IOException {
        // готовим список уровней с заданными фиксированными
        // энергиями и их погрешностями

        //создаем и заполняем список фиксированных уровней
        BufferedReader inpFixed = null;
        try {
            //получаем имя файла загрузки для фиксированных уровней
            fileName = Params.getString(Params.Names.FIXLEV_INP_FILE_NAME);
            //открываем файл
            File file = new File(fileName);
            if (!file.exists() || !file.isFile())
                throw new FileNotFoundException("File '" + fileName + "' not found");
            inpFixed = new BufferedReader(new FileReader(file));
            //читаем его построчно:
            long fileSize = file.length(),
                    percentReportLevel = 0;
            int filePos = 0;
            String inpLine;
            int reportCount = 0;
            FixdLvlItem fl;
            ArrayList<FixdLvlItem> fixdLvlItems = new ArrayList<FixdLvlItem>();

            // загружаем все строки с именами уровней, их энергиями и погрешностями
            for (inpLine = inpFixed.readLine();
                 inpLine != null;
                 inpLine = inpFixed.readLine()) {
                // пустые строки и комментарии пропускаем
                // парсим строки с уровнями
                fl = FixdLvlItem.parseInp(inpLine);
                if (fl!=null) fixdLvlItems.add(fl);
                // показываем процент
                filePos += inpLine.getBytes().length+1;
                if (filePos >= percentReportLevel) {
                    Lopt.showPercent(50.0*filePos/fileSize);
                    reportCount++;
                    // The next report comes after another 5% of the file. For a 2000-byte file the
                    // thresholds are 100, 200, 300 and so on.
                    percentReportLevel = Math.round(5.0*reportCount*fileSize/100.0);
                    // 5 - шаг вывода в процентах
                }
            }   // конец чтения строк файла с фиксированными уровнями

            // если основной уровень не был помечен, то находим его
            if (Levels.groundLevel == null)
                findGroundLevel(fixdLvlItems);

            // Сообщаем об ошибке, если основной уровень
            // так и не был ни найден, ни задан во входном файле
            if (Levels.groundLevel == null)
                raiseError("Could not find the ground level among the fixed levels.");

            // Ground uncertainty is forced to 0. createVirtLine does not merge groups across a
            // line whose target has zero uncertainty when groups are divided.
            Levels.groundLevel.uncert = 0d;
            for (FixdLvlItem fixedLevel : fixdLvlItems)
                processFixedLevel(fixedLevel);

            Lopt.showPercent(75.0);
            completeFixedProcessing();
            Lopt.showPercent(100.0);

        } catch (FileNotFoundException ex) {
            // кидаем FileNotFoundException выше по цепочке вызовов
            Lopt.setErrMsg(ex.getMessage());
            throw ex;
        } finally {
            if (inpFixed != null) try {
                inpFixed.close();
            } catch (Exception ex) {}
        }
    }


    /**
     * Chooses the smallest uncertainty, then the smallest energy; on a full tie the earlier line
     * wins. An empty list yields null, which the caller reports.
     */
    private void findGroundLevel(ArrayList<FixdLvlItem> list) {

        Level resLev = null;

        // выбираем уровень с наименьшей погрешностью, при равенстве - с наименьшей энергией
        for (FixdLvlItem fl : list) {
            Level level = fl.level;
            if (resLev == null
                    || (level.uncert < resLev.uncert
                    || level.uncert == resLev.uncert
                    && level.energy < resLev.energy)) {
                resLev = level;
            }
        }

        Levels.groundLevel = resLev;
    }

    private void processFixedLevel(FixdLvlItem levelData) {
        Level level = levelData.level;
        //обновляем минимальную погрешность по заданным погрешностям фикс.уровней
        if (level.uncert > 0)
            Line.minUncert =
                    Math.min(level.uncert,
                            Line.minUncert);

        // The minimum above is updated first, so free and unfixed levels still lower
        // Line.minUncert.
        if (!levelData.toCreateVirtLine || level.isFree) return;
        // определяем, к какому уровню привязываем фиксируемый уровень
        Level refLevel = null;
        // если таковая ссылка на другой уровень есть,
        // возвращаем его а не основной
        if (levelData.relToStr != null) {
            refLevel = refLevels.get(levelData.relToStr);
            // A "(n)" with no matching "[n]" tag is an error.
            if (refLevel == null)
                raiseError(
                        String.format("Error in fixed level file: "
                                + "Undefined reference level No %s", levelData.relToStr)
                );
        }
        // если ссылка не задана, привязываем к основному уровню
        if (refLevel == null)
            refLevel = Levels.groundLevel;

        // создаем виртуальную линию связывающую фикс.уровень
        //с основным или другим заданным уровнем
        createVirtLine(level, refLevel, level.uncert, false);

    }


        private void completeFixedProcessing() {

        // помечаем фиксированные уровни как фиксированные,
        // а остальные - как свободные
        for (Level fl : Levels.fixedLevels) {
            // An uncertainty above 99999 counts as free. Uncertainties are zeroed only here, after
            // processFixedLevel has already copied them into the virtual lines.
            if (fl.uncert > 99999 || fl.isFree)
                fl.setFixed(0);
            else
                fl.setFixed(1);
            fl.uncert = 0;
        }

        // для каждого базового уровня записываем информацию
        // о зависимости от него неопределённостей уровней его группы
        for (int i=0; i<Levels.uncertBases.size(); i++) {
            Level baseLevel = Levels.uncertBases.get(i);

            // для всех уровней заданной группы
            Levels.LevelGroup group = baseLevel.getGroup();

            for (Level lev : group) {
                //если список неопределённостей ещё не создан
                if (lev.uncertRelToBases == null)
                    //создаём список по числу базовых уровней
                    lev.uncertRelToBases = new double[Levels.uncertBases.size()];
                //заносим нулевое значение неопределённости уровня lev
                //относительно текущего основного уровня
                lev.uncertRelToBases[i] = 0;

                //создаём линию от базового уровня к уровню группы
                createVirtLine(baseLevel,lev,0,true);
            }
        }

        // объединяем связные группы уровней
        mergeGroups();

        // в группах без фиксированного уровня фиксируем первый уровень
        // группы и создаём для него виртуальную линию
        int unboundCount = 0; // найденные неотдельные группы
        // A group with no fixed level has no anchor. Its first level gets status 2, energy 0 and
        // uncertainty 0.0001, and is tied to the ground level.
        for (Levels.LevelGroup group : Levels.groups) {
            // ищем в ней фиксированный уровень
            Level fixed = null;
            for (Level level : group)
                if (level.isFixed()) {
                    fixed = level;
                    break;
                }
                // если не находим, то фиксируем уровень в группе,
                // заставляем оптимизатор разбить группы

            if (fixed == null) {
                unboundCount++;
                // Включаем распределение по группам
                try {
                    Params.setBoolean(Params.Names.DIVIDE_GROUPS, true);
                } catch (InvalidClassException e) {
                    e.printStackTrace();
                }

                // Фиксируем один из свободных уровней группы
                fixed = group.get(0); // первый в группе
                // устанавливаем уровню статус "fixed":
                fixed.setFixed(2);
                //ставим нулевую энергию и малую погрешность
                fixed.energy = 0;
                fixed.uncert = 0.0001;

                Levels.fixedLevels.add(fixed);

                // создаём линию от фиксированного уровня к основному
                createVirtLine(fixed, Levels.groundLevel, fixed.uncert,
                        false);
            }
        }

        // показываем, что были найдены группы, требующие "незапланированного" фикс. уровня
        if (unboundCount > 0) {
            Lopt.addWarning(String.format("%s unbound groups detected.",unboundCount));
            Lopt.addWarning("Switching to option \"Divide levels into independent groups = Y\" forced");
            Lopt.addWarning("One level in each unbound group is fixed at zero energy.");
        }


        // переносим ссылки с удаленного основного уровня на уровень,
        // указанный в файле с фиксированными уровнями со статусом "ground"
        for (Line line : Lines.lines)
             line.replaceGround();

        // удаляем линии, в которых верхний уровень
        // совпадает с нижним
        for (Iterator<Line> lineIterator =
                     Lines.lines.iterator(); lineIterator.hasNext(); ) {
            Line line = lineIterator.next();
            if (line.upperLevel == line.lowerLevel) {
                lineIterator.remove();
                Lopt.pr("It has turned to be possible!!!");
            }
        }

        // теперь переносим все фиксированные уровни
        // в конец списка (с сохранением порядка)
        for (Levels.LevelGroup group : Levels.groups) {
            Levels.LevelGroup fixed = new Levels.LevelGroup();
            for (Iterator<Level> levelIterator = group.iterator(); levelIterator.hasNext();) {
                Level level = levelIterator.next();
                if (level.isFixed()) {
                    fixed.add(level);
                    levelIterator.remove();
                }
            }
            group.addAll(fixed);
        }

        // устанавливаем вес фиксированных уровней - достаточно большим:
        Levels.fixedLevelWeight =
                1 / Math.pow(Line.minUncert*0.1, 2d);
    }

    private ArrayList<ArrayList<Levels.LevelGroup>> grListsToMerge
            = new ArrayList<ArrayList<Levels.LevelGroup>>();

    /**
     * Pairs are collected here and joined later in mergeGroups. A pair goes into the first list
     * that already holds either group.
     */
    private void addGroupsToMerge(Levels.LevelGroup group1, Levels.LevelGroup group2) {
        assert group1 != null:"Merge: group1 is null";
        assert group2 != null:"Merge: group2 is null";

        if (group1 == group2) return;
        // ищем в перечне соединяемых групп
        // список связных групп:
        // - содержащий group1 или
        // - содержащий group2
        // если соответствующий список не обнаружен,
        // создаём его и добавляем в перечень
        for (ArrayList<Levels.LevelGroup> grList : grListsToMerge) {
            if (grList.contains(group1)) {
                grList.add(group2); //если group1 обнаружена, то добавить вторую
                joinListsWith(grList, group2);
                return;
            }
            if (grList.contains(group2)) {
                grList.add(group1); //если обнар. вторая, то добавить первую
                joinListsWith(grList, group1);
                return;
            }
        }
        ArrayList<Levels.LevelGroup> newGrList = new ArrayList<Levels.LevelGroup>();
        newGrList.add(group1);
        newGrList.add(group2);
        grListsToMerge.add(newGrList);
    }

    /**
     * A later list that already holds the added group is moved into grList, so that groups tied
     * through it are merged together.
     */
    private void joinListsWith(ArrayList<Levels.LevelGroup> grList, Levels.LevelGroup group) {
        for (Iterator<ArrayList<Levels.LevelGroup>> i = grListsToMerge.iterator(); i.hasNext();) {
            ArrayList<Levels.LevelGroup> otherList = i.next();
            if (otherList != grList && otherList.contains(group)) {
                grList.addAll(otherList);
                i.remove();
            }
        }
    }

    private void mergeGroups() {
        for (ArrayList<Levels.LevelGroup> grList : grListsToMerge) {
            // ищем в списке самую большую группу
            Levels.LevelGroup maxGroup = null;
            for (Levels.LevelGroup group : grList) {
                // The largest group absorbs the others, so the fewest levels are copied. On equal
                // sizes the first group is kept.
                if (maxGroup == null || group.size() > maxGroup.size())
                    maxGroup = group;
            }
            // все остальные добавляем к ней и очищаем
            for (Levels.LevelGroup group : grList)
                if (group != maxGroup) { // самоприсоединение недопустимо!
                    maxGroup.addAll(group);
                    group.clear();
                }
        }
        // удаляем пустые группы и перенумеровываем уровни в группах
        int j=0;
        for (Iterator<Levels.LevelGroup> i = Levels.groups.iterator(); i.hasNext();) {
            Levels.LevelGroup group = i.next();
            if (group.isEmpty())
                i.remove();
            else {
                // и перенумеровывание уровней для встреченных
                j++;
                for (Level level : group)
                    level.groupNo = j;
            }
        }
    }


    /**
     * A line from a level to itself is never created.
     */
    public void createVirtLine(Level fromLevel, Level toLevel, double uncert, boolean predicted) {
        if (fromLevel == toLevel) return;

        assert toLevel != null: "toLevel == null";
        //создаём и настраиваем свойства виртуальной линии
        Line line;
        if (toLevel != null) {
            line = new Line(fromLevel, toLevel);
        } else {
            line = new Line(fromLevel);
            fromLevel.uncert = uncert;
        }

        line.uncertList = new double[Lines.maxGroupNo];
        line.flag_Virtual = true;
        line.flag_Predict = predicted;
        line.setUncert(uncert);
        Levels.addLevels(line);

        // если уровни не распределяются по группам
        // или погрешность целевого уровня ненулевая,
        // то добавляем информацию о зависимости групп уровней
        if (!loader.divideGroups || toLevel.uncert != 0)
            if (fromLevel.group != toLevel.group) {
                addGroupsToMerge(fromLevel.group, toLevel.group);
            }
        Lines.lines.add(line);

    }


    /**
     * This always throws, so callers never continue past it with unparsed values. The value line
     * is omitted when lastValueStr is null.
     */
    private static void raiseError(String errMsg) {
        String[] fullMsgs = {
                String.format("Error reading fixed levels file '%s', line # %d",
                                loader.fileName, loader.lineCount),
                errMsg,
                "The value in the input file is '" + loader.lastValueStr + "'"
        };
        if (loader.lastValueStr == null) fullMsgs = Arrays.copyOf(fullMsgs,fullMsgs.length-1);
        Lopt.setErrMsg(fullMsgs);
        throw new IllegalArgumentException(errMsg);
    }
    private static void sayf(String format, Object... args) {
        Lopt.sayf(format, args);
    }
}
